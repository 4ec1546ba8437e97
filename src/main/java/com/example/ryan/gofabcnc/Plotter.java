/*
 * Builds a GridMath from the given Android context, keeps both, and logs on construction.
 */
package com.example.ryan.gofabcnc;

import android.content.Context;
import android.util.Log;

public class Plotter {
    private Context context;
    String TAG = "PL";
    GridMath gridMath;
    Plotter(Context context){
        gridMath = new GridMath(context);
        this.context = context;
        Log.e(TAG, "Loaded");
    }
}
