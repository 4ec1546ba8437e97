/*
 * Opens a three-block program, finds its pierce lines, then drives the step panel: opening it,
 * stepping forward twice and back once, and closing it. It checks the highlighted line and which
 * controls are visible at each stage.
 */
package com.example.ryan.gofabcnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the step panel and its pierce buttons. */
@RunWith(RobolectricTestRunner.class)
public class StepThroughTest {

    @Test
    public void stepsFromPierceToPierce() throws Exception {
        // Each of the three M3 … M5 blocks is one cut, so the final program should contain three
        // pierces.
        MainActivity activity = App.open(App.gcode("G21", "G00 X0 Y0", "M3", "G01 X5 Y0", "G01 X5 Y5", "M5",
                "G00 X10 Y0", "M3", "G01 X15 Y0", "G01 X15 Y5", "M5",
                "G00 X20 Y0", "M3", "G01 X25 Y0", "G01 X25 Y5", "M5")).get();
        List<Integer> pierces = new ArrayList<>();
        for (int i = 0; i < RenderView.movementsFinal.size(); i++) {
            // Pierces are found as lines starting with G01Z- in the final program, and each one's
            // index is recorded.
            if (RenderView.movementsFinal.get(i).ASCIIStringFromSerial.startsWith("G01Z-")) {
                pierces.add(i);
            }
        }
        assertEquals(3, pierces.size());

        MainActivity.stepThruButton.performClick();
        assertEquals(View.VISIBLE, MainActivity.relativeAction.getVisibility());
        assertEquals(View.INVISIBLE, MainActivity.sendButton.getVisibility());
        activity.findViewById(R.id.buttonNextPierce).performClick();
        activity.findViewById(R.id.buttonNextPierce).performClick();
        // Two presses land on the second pierce, so the first press goes to the first pierce.
        // movementNumber is compared as a long and gCodeActiveIndex as an int.
        assertEquals((long) pierces.get(1), RenderView.movementNumber);
        assertEquals((int) pierces.get(1), MainActivity.gCodeActiveIndex);
        assertFalse(MainActivity.renderView.pathHighlight.isEmpty());
        assertFalse(MainActivity.renderView.pathTrace.isEmpty());

        activity.findViewById(R.id.buttonPreviousPierce).performClick();
        assertEquals((long) pierces.get(0), RenderView.movementNumber);

        MainActivity.stepThruButton.performClick();
        assertEquals(View.INVISIBLE, MainActivity.relativeAction.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.sendButton.getVisibility());
    }
}
