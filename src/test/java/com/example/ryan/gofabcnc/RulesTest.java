/*
 * Checks rules that the layout rests on. Dragging a part and saving writes layout.txt and the
 * part's motion file, and reversal walks the movements back and turns arc direction. Modal lines
 * and a missing lift keep every move, M15 lights the torch, the origin marker survives rebuilds,
 * and Vector3.cross computes the cross product in place.
 */
package com.example.ryan.gofabcnc;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 and 12, and the parser, drawing and vector rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void dragWritesTheLayoutFile() throws Exception {
        File file = App.gcode(LayoutTest.RECTANGLE);
        // get() hands back the activity, whose files directory holds what saveObjectMotions
        // writes.
        MainActivity activity = App.open(file).get();
        RenderView view = MainActivity.renderView;
        view.setSizerType(1);
        float x = (float) App.screenX(15), y = (float) App.screenY(5);
        App.touch(MotionEvent.ACTION_DOWN, x, y);
        App.touch(MotionEvent.ACTION_MOVE, x + 30, y);
        App.touch(MotionEvent.ACTION_UP, x + 30, y);
        view.setSizerType(0);
        view.saveObjectMotions(0);

        String layout = new String(Files.readAllBytes(new File(activity.getFilesDir(), "layout.txt").toPath()));
        // One tab-separated line per part: its label, the file path, startX after the 30-pixel
        // drag, and its startY of 0.0, followed by two more fields.
        assertEquals("object 0\t" + file.getPath() + "\t" + (30 / RenderView.viewSizer) + "\t0.0\t1.0\t0.0\n", layout);
        String motions = new String(Files.readAllBytes(new File(activity.getFilesDir(), "object0.gfc").toPath()));
        // one movement a line, its fields tab separated
        String[] lines = motions.split("\n");
        assertEquals(5, lines.length);
        // The stored X is 30, the part's own coordinate rather than the dragged position; the line
        // holds the source text, the G mode and then the numbers.
        assertEquals("G01 X30 Y0\t1\t30.0\t0.0\t0.0\t0.0\t0.0", lines[1]);
    }

    @Test
    public void reversedLayoutWalksBackAndTurnsArcs() throws Exception {
        // The arc from (10, 0) to (20, 10) with I0 J10 has its centre at (10, 10).
        App.open(App.gcode("G21", "G00 X0 Y0", "G01 X10 Y0", "G03 X20 Y10 I0 J10"));
        MainActivity.renderView.reverseMovementsModified();

        List<String> lines = new ArrayList<>();
        for (Movement movement : RenderView.movementsReverse) {
            lines.add(movement.ASCIIStringFromSerial);
        }
        assertEquals(Arrays.asList("G00 X20.0 Y10.0", "G02 X10.0 Y0.0 I-10.0 J0.0", "G01 X0.0 Y0.0", "G00 X0.0 Y0.0"), lines);
        Movement arc = RenderView.movementsReverse.get(1);
        assertEquals(2, arc.gMode);
        assertEquals(10, arc.getI(), 1e-9);
        assertEquals(10, arc.getJ(), 1e-9);
    }

    @Test
    public void settingLinesAndAMissingLiftLoseNoMove() throws Exception {
        // A second G90 and a G04 dwell add no move, the bare X Y lines still move, and the file
        // ends with no M5.
        App.open(App.gcode("G21", "G90", "G00 X0 Y0", "M3", "G01 X10 Y0", "G90", "X10 Y10", "G04 P1", "X0 Y10"));

        List<String> points = new ArrayList<>();
        for (Movement movement : RenderView.objects.get(0).movements) {
            points.add(movement.getX() + " " + movement.getY());
        }
        // The first two points are the rapid and the M3 pierce, both at the origin.
        assertEquals(Arrays.asList("0.0 0.0", "0.0 0.0", "10.0 0.0", "10.0 10.0", "0.0 10.0"), points);
    }

    @Test
    public void torchLitByM15HasItsPierce() throws Exception {
        App.open(App.gcode("G21", "G00 X0 Y0", "M15", "G01 X10 Y0", "G01 X10 Y10", "M16"));

        assertEquals("1", MainActivity.textPierces.getText().toString());
        // The second movement is the pierce, down to Z -25.4.
        assertEquals(-25.4, RenderView.objects.get(0).movements.get(1).getZ(), 1e-9);
    }

    @Test
    public void torchCircleStaysAtTheOriginOverRebuilds() throws Exception {
        App.open(App.gcode(LayoutTest.RECTANGLE));
        RenderView view = MainActivity.renderView;
        // Two rebuilds in a row must leave the marker where it was.
        view.buildPaths();
        view.buildPaths();

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The pixel 2 to the left of and 2 below the origin is pure magenta.
        assertEquals(Color.MAGENTA, bitmap.getPixel((int) App.screenX(0) - 2, (int) App.screenY(0) + 2));
    }

    @Test
    public void crossProduct() {
        Vector3 vector = new Vector3(0, 1, 0);
        // (0, 1, 0) × (0, 0, 1) = (1·1 − 0·0, 0·0 − 0·1, 0·0 − 1·0) = (1, 0, 0), written into
        // vector itself.
        vector.cross(new Vector3(0, 0, 1));
        assertEquals(1, vector.getX(), 0);
        assertEquals(0, vector.getY(), 0);
        assertEquals(0, vector.getZ(), 0);
    }
}
