package com.example.ryan.gofabcnc;

import java.util.ArrayList;

/**
 * Inside this package the simple name Object means this class, so java.lang.Object must be written
 * out in full here.
 */
public class Object {
    //Object contains data relating to a permanent object and is made up of multiple movements and cut paths

    //GUI Preferences
    String name;                        //Name of this shape
    double rotation;
    double size;
    double startX;                      //First point in the path
    double startY;
    double width;
    double height;
    boolean inside = false;             //True if the object is wholly inside another object
    String file; //GCode file path if applicable


    double minX;
    double minY;
    double maxX;
    double maxY;

    /**
     * Movements of the whole shape are kept apart from the per-path movements inside each CutPath.
     */
    ArrayList<Movement> movements = new ArrayList<Movement>(); //Every movement that makes up this object
    ArrayList<CutPath> cutPaths = new ArrayList<CutPath>(); //Cut paths of this object

    public Object(){
        //constructor
    }
}
