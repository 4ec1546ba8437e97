package com.example.ryan.gofabcnc;

public class GCode {
    //GCode contains fixed values that describe the supported GCode Tokens

    //GCode Representations:
    double NO_G_MODE = -1;   //Represents no Gcode Mode
    /**
     * Internal commands use negative values so they never collide with a real G number, which is
     * zero or more.
     */
    double PLASMA_ON = -2; //Plasma ON internal command
    double PLASMA_OFF = -3;    //Plasma OFF internal command
    double G00 = 0, G01 = 1, G02 = 2, G03 = 3, G04 = 4, G20 = 20, G21 = 21;
    double G90 = 90, G91 = 91;
    double G17 = 17, G18 = 18, G19 = 19, G92 = 92;

    /**
     * File status moves in order: none, started, finished.
     */
    int GCODEFILE_NONE = 0, GCODEFILE_STARTED = 1, GCODEFILE_FINISHED = 2;
    int gCodeFileStatus = GCODEFILE_NONE;   //STATUS: Keep track of if there is a file altered/created at the moment
}
