/*
 * Checks that discoverParts splits a part's placed movements into cut paths. The holes come first,
 * each path is led by a pierce and closed by a lift, and a cut path can then be moved to another
 * part.
 */
package com.example.ryan.gofabcnc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 11: discovering a part's cut paths and moving one to another part. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverPartsTest {

    @Test
    public void outlineAndTwoHolesBecomeThreeCutPaths() throws Exception {
        // One file holds a 40 by 20 outline, a 5 by 5 square hole at (5, 5), and a full clockwise
        // circle from (25, 10) about the centre (30, 10).
        ActivityController<MainActivity> controller = App.open(App.gcode("G21", "G00 X0 Y0", "M3", "G01 X40 Y0",
                "G01 X40 Y20", "G01 X0 Y20", "G01 X0 Y0", "M5", "G00 X5 Y5", "M3", "G01 X5 Y10", "G01 X10 Y10",
                "G01 X10 Y5", "G01 X5 Y5", "M5", "G00 X25 Y10", "M3", "G02 X25 Y10 I5 J0", "M5"));
        MainActivity.renderView.discoverParts(RenderView.movementsModified);
        App.idle();

        ArrayList<CutPath> cutPaths = RenderView.objects.get(0).cutPaths;
        assertEquals(3, cutPaths.size());
        // The two holes come first and are flagged inside; the outline, started at (0, 0), comes
        // last.
        int[] inside = {1, 1, 0};
        double[][] starts = {{5, 5}, {25, 10}, {0, 0}};
        for (int i = 0; i < 3; i++) {
            assertEquals(inside[i], cutPaths.get(i).inside);
            assertEquals(starts[i][0], cutPaths.get(i).startX, 1e-9);
            assertEquals(starts[i][1], cutPaths.get(i).startY, 1e-9);
            Movement pierce = cutPaths.get(i).movements.get(0);
            assertEquals(starts[i][0], pierce.getX(), 1e-9);
            assertEquals(-25.4, pierce.getZ(), 1e-9);
            assertEquals(1, cutPaths.get(i).movementsPost.size());
            assertEquals(25.4, cutPaths.get(i).movementsPost.get(0).getZ(), 1e-9);
        }
        // The square hole is its pierce plus four cuts.
        assertEquals(5, cutPaths.get(0).movements.size());
        Movement arc = cutPaths.get(1).movements.get(1);
        assertEquals(2, arc.gMode);
        assertEquals(30, arc.getI(), 1e-9);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(App.gcode(LayoutTest.RECTANGLE))));
        // Moves the circle, the second cut path of part 0, to the part just opened, which leaves
        // part 0 with two cut paths.
        MainActivity.renderView.moveCutPathToObject(0, 1, 1);
        assertEquals(2, RenderView.objects.get(0).cutPaths.size());
        assertEquals(25, RenderView.objects.get(1).cutPaths.get(0).startX, 1e-9);
    }
}
