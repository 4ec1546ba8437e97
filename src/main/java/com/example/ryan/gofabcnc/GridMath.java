package com.example.ryan.gofabcnc;

import android.content.Context;
import android.util.Log;

public class GridMath {
    private Context context;
    String TAG = "GM";
    boolean CLOCKWISE = true;
    boolean COUNTER_CLOCKWISE = false;

    GridMath(Context context) {
        this.context = context;
        Log.e(TAG, "GridMath Loaded");
    }


    /**
     * Returns sqrt(x² + y²). If either value exceeds 9999 both are rounded to tenths first, e.g.
     * (12345, 0) becomes 1235 and returns 12350, so large inputs can be off by about 5 units.
     */
    double radius(long x, long y) { //calculates the distance from the center of the grid given the xy position
        //This reduces possible accuracy because we divide and then multiply
        long xA = x, yA = y;


        //If either value is over 4 digits, divide both by 10 and use those values.

        if (Math.abs(x) > 9999 || Math.abs(y) > 9999) {
            xA = Math.round(x / 10.0);
            yA = Math.round(y / 10.0);
        }
        double radius = Math.sqrt(xA * xA + yA * yA);

        //Undo the earlier /10 scaling
        if (Math.abs(x) > 9999 || Math.abs(y) > 9999) {
            radius = radius * 10;
        }
        return radius;
    }

    /**
     * Quadrants are numbered clockwise: 1 is (+,+), 2 is (+,-), 3 is (-,-), 4 is (-,+). Points on
     * an axis fall on the >= 0 side, so (0,0) is quadrant 1.
     */
    int quadrantAt(double xLocation, double yLocation) {
        if (xLocation >= 0) {
            if (yLocation >= 0) return 1;   //Quadrant 1
            else return 2;
        } else {
            if (yLocation >= 0) return 4;
            else return 3;
        }
    }


    /**
     * Travel is measured as |dx| + |dy| along the arc rather than true arc length, so a full
     * quadrant counts as 2r. A quadrant step of +1 is clockwise, matching the numbering in
     * quadrantAt.
     */
    long arcDistance(double startX, double startY, double endX, double endY, boolean direction, double radius) {
        //The result is truncated to a long
        //Direction: True = CW, false = CCW
        double distanceCovered = 0;
        int startQuadrant = quadrantAt(startX, startY);
        int endQuadrant = quadrantAt(endX, endY);
        int currentQuadrant = startQuadrant;
        double tempDistance = 0;
        boolean lastDistance = false;

        //Get distance from start point --> exit that 'quadrant' in whichever direction that is
        distanceCovered += pointDistanceInQuadrant(startX, startY, radius, direction, true);

        //Go through all 4 possible quadrants to traverse. It can be 0 entire quadrants, but we exit the for loop with 'break;'
        for (int quadrantsTraversed = 1; quadrantsTraversed < 5; ) {
            if (currentQuadrant == endQuadrant) {
                tempDistance = pointDistanceInQuadrant(endX, endY, radius, direction, false);

                if (startQuadrant == endQuadrant) {
                    // Start and end share a quadrant and the end is nearer the exit edge, so the
                    // end lies ahead and the two partial distances overlap by one quadrant, hence
                    // minus 2r. E.g. CW from (0,r) to (r,0) gives 2r + 2r - 2r = 2r.
                    // Otherwise the end lies behind (or on) the start, and the arc crosses the
                    // other three quadrants whole, adding 6r.
                    if (pointDistanceInQuadrant(endX, endY, radius, direction, true) < distanceCovered) {
                        distanceCovered = distanceCovered + tempDistance - (radius * 2);
                    } else {
                        distanceCovered += tempDistance + (radius * 6);
                    }
                } else {
                    distanceCovered += tempDistance;
                }
                break;
            }
            if (lastDistance)
                break;

            // The start quadrant is already covered by the start partial, so only quadrants wholly
            // crossed add 2r; CW from quadrant 1 to quadrant 3 adds one for quadrant 2.
            if (quadrantsTraversed > 1) //A full quadrant of distance counts as r*2
                distanceCovered += (radius * 2);
            quadrantsTraversed += 1;
            if (direction == CLOCKWISE) {
                currentQuadrant += 1;
                //next quadrant when CW
            } else {
                currentQuadrant -= 1;
                //previous quadrant when CCW
            }

            if (currentQuadrant > 4) currentQuadrant = 1;
            if (currentQuadrant < 1) currentQuadrant = 4;
        }

        // The fraction is dropped, e.g. 3.9 returns 3.
        return (long) distanceCovered;
    }

    //Used to calculate distance from current point to the edge of the quadrant it is in, based on the direction of arc-movement
    double pointDistanceInQuadrant(double startX, double startY, double r, boolean direction, boolean start) {
        //Where are we located within the quadrant - (1,2,3,4). Are we moving clockwise or counter-clockwise
        double distance = 0;

        if (startX >= 0) {

            if (startY >= 0) { //First Quadrant
                // Leaving with CW and arriving with CCW both head for the same edge, (r, 0) in
                // quadrant 1, so they share one formula: r - x + y.
                if ((direction == CLOCKWISE && start) || (direction == COUNTER_CLOCKWISE && !start)) {
                    distance = r - startX;
                    distance += startY;
                } else {
                    distance = r - startY;
                    distance += startX;
                }
            } else { //2nd quadrant - x+, y-
                if ((direction == CLOCKWISE && start) || (direction == COUNTER_CLOCKWISE && !start)) {
                    distance = r - Math.abs(startY);
                    distance += startX;
                } else {
                    distance = r - startX;
                    distance += Math.abs(startY);
                }
            }
        } else {
            if (startY < 0) { //3rd quadrant - x-, y-
                if ((direction == CLOCKWISE && start) || (direction == COUNTER_CLOCKWISE && !start)) {
                    distance = r - Math.abs(startX);
                    distance += Math.abs(startY);
                } else {
                    distance = Math.abs(startX);
                    distance += r - Math.abs(startY);
                }
            } else { //4th quadrant - x-, y+
                if ((direction == CLOCKWISE && start) || (direction == COUNTER_CLOCKWISE && !start)) {
                    distance = Math.abs(startX);
                    distance += r - startY;
                } else {
                    distance = r - Math.abs(startX);
                    distance += Math.abs(startY);
                }
            }
        }
        return distance;
    }

    //Center of a circle of radius r passing through two points
    double centerX(double x0, double y0, double x1, double y1, double r) {
        //x of the midpoint, shifted along the perpendicular of the chord
        return ((x0 + x1) / 2) + (Math.sqrt((r * r) - ((Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0)) / 2) * (Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0)) / 2))) * ((y0 - y1) / (Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0)))));
    }

    /**
     * Adds h = sqrt(r² - (d/2)²) along the chord's perpendicular to the midpoint, always on the
     * same side, like centerX. E.g. (0,0) to (2,0) with r = √2: d = 2, h = 1, center (1, 1). If r
     * < d/2 the sqrt gives NaN.
     */
    double centerY(double x0, double y0, double x1, double y1, double r) {
        return ((y0 + y1) / 2) + (Math.sqrt((r * r) - ((Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0)) / 2) * (Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0)) / 2))) * ((x1 - x0) / (Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0)))));
    }

    /**
     * Length of the vector (x, y, z) from the origin.
     */
    double distanceA(double x, double y, double z) {
        return Math.sqrt((x * x) + (y * y) + (z * z));
    }


    double distance(double startX, double startY, double stopX, double stopY) {
        return Math.sqrt((stopX - startX) * (stopX - startX) + (stopY - startY) * (stopY - startY));
    }


}
