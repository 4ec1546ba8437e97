package com.example.ryan.gofabcnc;

import java.util.ArrayList;

/**
 * Plain data holder with package-private fields and no behaviour of its own.
 */
public class CutPath {
    //CutPath contains data relating to a cut path of an object
    int inside =0; //Set to 1 is the cutPath is wholly inside another cutpath
    double offset =0; //Offset distance from the original object outline
    double startX=0; double startY=0; //first point on cutPath
    ArrayList<Movement> movements = new ArrayList<Movement>(); //Movements of the cut itself
    ArrayList<Movement> movementsPost = new ArrayList<Movement>(); //Movements after the cut, while the tool retracts

    public CutPath(){
        //constructor
    }
}
