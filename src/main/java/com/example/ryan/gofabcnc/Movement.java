package com.example.ryan.gofabcnc;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Movement {
    //Movement contains a single Control Group of CNC Control

    Movement lastMovement; //Previous movement, used to resolve the relative I/J/K arc offsets
    //The first movement has a blank [null] value in it.

    int gMode;  //G mode number of the command

    double feedRate;
    double plasmaCutHeight, plasmaPlungeHeight, plasmaIgniteHeight;

    Vector3 XYZ;
    Vector3 IJK;
    boolean inside = false;

    int style;

    String ASCIIStringFromSerial; //Keeps track of the original command string

    public Movement() {
        XYZ = new Vector3();
        IJK = new Vector3();
    }

    /**
     * Copies values only; lastMovement, inside and style are not copied, so I/J/K output from the
     * copy needs lastMovement set first. The source string must be non-null.
     */
    public Movement(Movement rhs) {
        this.ASCIIStringFromSerial = new String(rhs.ASCIIStringFromSerial);
        this.gMode = rhs.gMode;
        this.XYZ = new Vector3(rhs.XYZ);
        this.IJK = new Vector3(rhs.IJK);
        feedRate = rhs.feedRate;
        plasmaIgniteHeight = rhs.plasmaIgniteHeight;
        plasmaPlungeHeight = rhs.plasmaPlungeHeight;
        plasmaCutHeight = rhs.plasmaCutHeight;

    }

    public Movement(Movement lastMovementIn, String movementIn) {


        this.lastMovement = lastMovementIn;
        XYZ = new Vector3();
        IJK = new Vector3();

        //Start from the position of the last movement, if there is one
        if (lastMovement != null) {
            // Inheriting XYZ and IJK keeps omitted axes at their last value, e.g. after X1 Y2, a
            // line with only X3 gives (3, 2).
            XYZ.set(lastMovement.XYZ);
            IJK.set(lastMovement.IJK);
        }

        //Example Parameter String: " X1.7 Z.06 I-1.75 J0"
        ASCIIStringFromSerial = movementIn;
        // Splitting on single spaces leaves empty tokens for leading or repeated spaces, which are
        // skipped below.
        String[] parsedInput = movementIn.split(" "); //Split the command into its tokens

        //Each parameter as a token -   X1.7  Z.06    I-1.75  J0
        for (int i = 0; i < parsedInput.length; i += 1) { //Process each value between the spaces (each movementIn)
            if (parsedInput[i].length() != 0) { //If not an empty field
                //Each token - 1.7/.06/etc   X/I/etc
                double processedNumber;
                try {
                    // Each token is one letter followed by a number; a bare letter or a bad number
                    // throws, and that token is skipped.
                    processedNumber = Double.parseDouble(parsedInput[i].substring(1));
                } catch (NumberFormatException e) {
                    //Bad data.
                    Log.e("Movement", "Failed to parse number");
                    continue;
                }
                switch (parsedInput[i].charAt(0)) {
                    case 'G': //Process G movement
                    {
                        // The cast truncates, so G2.5 becomes mode 2.
                        this.gMode = (int) processedNumber;
                        break;
                    }
                    // I, J and K need a non-null lastMovement and are stored as absolute values:
                    // last X 1.0 with I-1.75 stores -0.75.
                    case 'I': //Process I movement and check if we need to calculate and set
                    {
                        //I is relative to the last position; store it as an absolute value
                        IJK.setX(lastMovement.getX() + processedNumber);
                        break;
                    }
                    case 'J': //Process J movement and check if we need to calculate and set
                    {
                        IJK.setY(lastMovement.getY() + processedNumber);
                        break;
                    }
                    case 'K':   //Process K movement and check if we need to calculate and set
                    {
                        IJK.setZ(lastMovement.getZ() + processedNumber);
                        break;
                    }
                    case 'X': { //Process X movement
                        XYZ.setX(processedNumber);
                        break;
                    }
                    case 'Y': {
                        XYZ.setY(processedNumber);
                        break;
                    }
                    case 'Z': {
                        XYZ.setZ(processedNumber);
                        break;
                    }
                    // Letters other than G, I, J, K, X, Y and Z are kept only in the original
                    // string.
                    default: {
                        Log.e("Movement", "Unexpected command syntax: " + movementIn);
                    }
                }
            }
        }
    }

    double getX() {
        return XYZ.getX();
    }

    double getY() {
        return XYZ.getY();
    }

    double getZ() {
        return XYZ.getZ();
    }

    double getI() {
        return IJK.getX();
    }

    double getJ() {
        return IJK.getY();
    }

    double getK() {
        return IJK.getZ();
    }

    void setX(double x) {
        XYZ.setX(x);
    }

    void setY(double y) {
        XYZ.setY(y);
    }

    void setZ(double z) {
        XYZ.setZ(z);
    }

    void setI(double i) {
        IJK.setX(i);
    }

    void setJ(double j) {
        IJK.setY(j);
    }

    void setK(double k) {
        IJK.setZ(k);
    }


    @Override
    public String toString() {
        //Arc commands need the last movement to output their I/J/K offsets
        if ((gMode == 3 || gMode == 2) && lastMovement == null) {
            Log.e("Movement", "Missing lastMovement");
        }

        //CASE Statement for properly exported output
        StringBuilder out = new StringBuilder("");
        // Output keeps the original token order and letters but takes values from the current
        // fields, so edited positions show up while an axis absent from the original line never
        // does.
        String[] parsedInput = ASCIIStringFromSerial.split(" ");

        //Up to 8 digits after the decimal
        DecimalFormat df = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.US)); //A point for the decimals in every locale
        // Trailing zeros are not printed, so 1.50000000 comes out as 1.5; longer fractions are
        // rounded to 8 digits.
        df.setMaximumFractionDigits(8);
        df.setGroupingUsed(false); //Disable commas, so you don't get 5,456.23 and 20,000.43

        for (int i = 0; i < parsedInput.length; i += 1) { //Process each value between the spaces (each parameter)
            if (parsedInput[i].length() != 0) { //If not an empty field
                // Tokens are joined with single spaces; a leading empty token makes the output
                // start with a space, as the input did.
                if (i > 0)
                    out.append(" "); //If after first parameter, add space deliminating each token
                switch (parsedInput[i].charAt(0)) { //Each parameter starts with a token, followed by the number
                    case 'G': //G mode, zero padded to two digits
                    {
                        out.append("G");
                        // G1 prints as G01, while G17 stays G17.
                        if (gMode < 10)
                            out.append("0");
                        out.append(gMode);
                        break;
                    }
                    case 'X':
                        out.append("X");
                        out.append(df.format(XYZ.getX()));
                        break;
                    case 'Y':
                        out.append("Y");
                        out.append(df.format(XYZ.getY()));
                        break;
                    case 'Z':
                        out.append("Z");
                        out.append(df.format(XYZ.getZ()));
                        break;
                    case 'M':
                        // An M token returns only itself, dropping everything built so far and all
                        // later tokens.
                        return parsedInput[i];
                    case 'I':
                        //Output only the difference in value from last movement
                        out.append("I");
                        // Reverses the parsing: the absolute centre minus the last position gives
                        // the relative offset again.
                        out.append(df.format(IJK.getX() - lastMovement.getX()));
                        break;
                    case 'J':
                        out.append("J");
                        out.append(df.format(IJK.getY() - lastMovement.getY()));
                        break;
                    case 'K':
                        out.append("K");
                        out.append(df.format(IJK.getZ() - lastMovement.getZ()));
                        break;
                    case 'R':
                        //The radius from the last position to the centre, with the sign as written
                        out.append(parsedInput[i].startsWith("R-") ? "R-" : "R");
                        out.append(df.format(Math.hypot(IJK.getX() - lastMovement.getX(), IJK.getY() - lastMovement.getY())));
                        break;


                    // Other tokens, such as a feed rate, are kept as they were written.
                    default: {
                        out.append(parsedInput[i]);
                        Log.e("Movement", "Unexpected command syntax: " + ASCIIStringFromSerial);
                    }
                }
            }
        }

        return out.toString();
    }


}
