package com.example.ryan.gofabcnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the cut-styles button and display.htm's processGcode. */
@RunWith(RobolectricTestRunner.class)
public class OffsetTest {

    static final String[] RECTANGLE_CCW = {"G21", "G00 X0 Y0", "M3", "G01 X20 Y0", "G01 X20 Y10", "G01 X0 Y10", "G01 X0 Y0", "M5"};

    @Test
    public void cutStylesButtonOffsetsTheKerfToTheLeft() throws Exception {
        App.open(App.gcode(RECTANGLE_CCW));
        MainActivity.buttonCutStylesView.performClick();
        assertEquals(View.VISIBLE, MainActivity.screenLockout.getVisibility());
        App.idle();

        assertEquals("[1.0 1.0, 19.0 1.0, 19.0 9.0, 1.0 9.0, 1.0 1.0]", cut(RenderView.movementsOffset).toString());
        assertTrue(MainActivity.renderView.showOffset);
        assertEquals(View.INVISIBLE, MainActivity.screenLockout.getVisibility());
        List<String> program = new ArrayList<>();
        for (Movement movement : RenderView.movementsFinal) {
            program.add(movement.ASCIIStringFromSerial);
        }
        assertTrue(program.toString(), program.contains("G01X19.000000Y9.000000"));
        assertTrue(program.contains("G01D52.000000"));
    }

    @Test
    public void processGcodeRules() throws Exception {
        App.open(App.gcode(RECTANGLE_CCW));
        // to the right of travel is outward here
        assertEquals("[-1.0 -1.0, 21.0 -1.0, 21.0 11.0, -1.0 11.0, -1.0 -1.0]", cut(offset(0, 1, false, false)).toString());
        // the top left point starts the path
        assertEquals("[0.0 10.0, 0.0 0.0, 20.0 0.0, 20.0 10.0, 0.0 10.0]", cut(offset(0, 0, false, true)).toString());

        // an arc is followed: a circle of radius 10 moved 1 inwards
        App.open(App.gcode("G21", "G00 X0 Y0", "M3", "G03 X0 Y0 I10 J0", "M5"));
        List<String> circle = cut(offset(1, 0, false, false));
        assertTrue(circle.size() > 36);
        for (String point : circle) {
            String[] xy = point.split(" ");
            assertEquals(9, Math.hypot(Double.parseDouble(xy[0]) - 10, Double.parseDouble(xy[1])), 0.01);
        }

        // an arc given by R is followed too: the rounded ends of a slot, moved 1 inwards
        assertEquals(24, maxX(App.gcode("G21", "G00 X0 Y0", "M3", "G01 X20 Y0", "G03 X20 Y10 R5", "G01 X0 Y10", "G03 X0 Y0 R5", "M5")), 0.01);
        // and in inches, where R reaches the page in mm like X and Y
        assertEquals(24.4, maxX(App.gcode("G20", "G00 X0 Y0", "M3", "G01 X0.8 Y0", "G03 X0.8 Y0.4 R0.2", "G01 X0 Y0.4", "G03 X0 Y0 R0.2", "M5")), 0.01);

        // the second path starts at its point nearest the end of the first
        App.open(App.gcode("G21", "G00 X0 Y0", "M3", "G01 X10 Y0", "G01 X10 Y10", "G01 X0 Y10", "G01 X0 Y0", "M5",
                "G00 X30 Y10", "M3", "G01 X20 Y10", "G01 X20 Y0", "G01 X30 Y0", "G01 X30 Y10", "M5"));
        List<Movement> optimized = offset(0, 0, true, false);
        Movement secondPierce = optimized.get(pierces(optimized).get(1));
        assertEquals(20, secondPierce.getX(), 1e-9);
        assertEquals(0, secondPierce.getY(), 1e-9);
    }

    private static double maxX(File gcode) {
        App.open(gcode);
        double maxX = 0;
        for (String point : cut(offset(1, 0, false, false))) {
            maxX = Math.max(maxX, Double.parseDouble(point.split(" ")[0]));
        }
        return maxX;
    }

    private static List<Movement> offset(float left, float right, boolean optimizePierces, boolean topLeft) {
        ArrayList<Movement> result = new ArrayList<>();
        MainActivity.renderView.generateOffsetMovements(RenderView.movementsModified, result, left, right, optimizePierces, topLeft);
        App.idle();
        return result;
    }

    private static List<Integer> pierces(List<Movement> movements) {
        List<Integer> pierces = new ArrayList<>();
        for (int i = 0; i < movements.size(); i++) {
            if (movements.get(i).getZ() < 0 && movements.get(i).gMode == 1 && (i == 0 || movements.get(i - 1).getZ() >= 0)) {
                pierces.add(i);
            }
        }
        return pierces;
    }

    // the points of the first cut path, from its pierce to its lift
    private static List<String> cut(List<Movement> movements) {
        List<String> points = new ArrayList<>();
        for (int i = pierces(movements).get(0); movements.get(i).getZ() <= 0; i++) {
            points.add(movements.get(i).getX() + " " + movements.get(i).getY());
        }
        return points;
    }
}
