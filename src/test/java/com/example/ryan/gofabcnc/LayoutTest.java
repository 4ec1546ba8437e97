/*
 * Drives the app through files opened as at launch and checks the layout it builds. The tests
 * cover how parts are placed and measured, how bad numbers are reported, and how taps, drags and
 * two-finger pans move parts or the view. They also cover duplication and rotation, the program
 * text in any locale, full circles, grids of copies, test-cut labels and the plotter's arc
 * distance. The shared G-code arrays serve other test classes as well, and programLines reads the
 * program as RenderView.movementsFinal holds it.
 */
package com.example.ryan.gofabcnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3, 5, 8, 9 and 13 through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

    /**
     * A 20 by 20 outline with a 5 by 5 hole at (5, 5), each lit by M3 and put out by M5.
     */
    static final String[] SQUARE_WITH_HOLE = {"G21", "G90", "G00 X0 Y0", "M3", "G01 X20 Y0", "G01 X20 Y20", "G01 X0 Y20",
            "G01 X0 Y0", "M5", "G00 X5 Y5", "M3", "G01 X10 Y5", "G01 X10 Y10", "G01 X5 Y10", "G01 X5 Y5", "M5"};
    /**
     * A 30 by 10 outline with no M3 or M5, so there is no pierce or lift: just a rapid and four
     * cuts.
     */
    static final String[] RECTANGLE = {"G21", "G00 X0 Y0", "G01 X30 Y0", "G01 X30 Y10", "G01 X0 Y10", "G01 X0 Y0"};
    /**
     * One open cut of 10 then 5.5, so the cut length is 15.5.
     */
    static final String[] ONE_PIERCE = {"G21", "G90", "G00 X0 Y0", "M3", "G01 X10 Y0", "G01 X10 Y5.5", "M5"};

    @After
    public void resetStatics() {
        // testCut is static, and without this reset it would carry into the next test.
        MainActivity.testCut = MainActivity.TC_NONE;
    }

    @Test
    public void filesOpenAsPartsSideBySide() throws Exception {
        App.open(App.gcode(SQUARE_WITH_HOLE), App.gcode(RECTANGLE));

        assertEquals(2, RenderView.objects.size());
        Object square = RenderView.objects.get(0);
        Object rectangle = RenderView.objects.get(1);
        assertEquals(20, square.width, 1e-9);
        assertEquals(20, square.height, 1e-9);
        assertEquals(30, rectangle.width, 1e-9);
        assertEquals(10, rectangle.height, 1e-9);
        // The rectangle is placed to the right of the square, with its left edge at 32, so the
        // whole layout spans 0 to 62.
        assertEquals(32, rectangle.startX, 1e-9);
        // two cut paths, each a rapid, pierce, four cuts, the repeat at the M5 and the lift
        assertEquals(16, square.movements.size());
        // Five movements: the rapid and four cuts, with no pierce or lift because there is no M3
        // or M5.
        assertEquals(5, rectangle.movements.size());
        // the hole is cut first and flagged inside
        assertEquals(5, square.movements.get(1).getX(), 1e-9);
        assertTrue(square.movements.get(1).inside);
        assertFalse(square.movements.get(9).inside);
        // and so are its placed movements, the rapid to it aside
        for (int i = 2; i <= 8; i++) {
            assertTrue(RenderView.movementsModified.get(i).inside);
        }
        assertFalse(RenderView.movementsModified.get(9).inside);
        // The width of 62 is the rectangle's left edge at 32 plus its width of 30; the height is
        // the taller part's 20.
        assertEquals("62.00", MainActivity.widthText.getText().toString());
        assertEquals("20.00", MainActivity.heightText.getText().toString());
    }

    @Test
    public void unreadableNumbersAreReportedAndTheRestLoads() throws Exception {
        // one value mid-line, one at the line's end
        File file = App.gcode("G21", "G00 X0 Y0", "G01 X1.2.3 Y2", "G01 X1.2.3", "G01 X5 Y5");
        App.open(file);

        // The toasts count G-code lines from 1, as openFile numbers them.
        assertTrue(ShadowToast.showedToast("Could not read line 3 of " + file.getPath()));
        assertTrue(ShadowToast.showedToast("Could not read line 4 of " + file.getPath()));
        List<Movement> movements = RenderView.objects.get(0).movements;
        assertEquals(4, movements.size());
        assertEquals(2, movements.get(2).getY(), 1e-9);
        assertEquals(5, movements.get(3).getX(), 1e-9);
    }

    @Test
    public void tapSelectsAPartAndDragMovesIt() throws Exception {
        App.open(App.gcode(SQUARE_WITH_HOLE), App.gcode(RECTANGLE));
        RenderView view = MainActivity.renderView;
        // The last file opened is the one selected.
        assertEquals(1, RenderView.objectIndex);

        // A tap inside the square, at model (15, 15), selects part 0, whose X of 0 shows as ".00".
        App.touch(MotionEvent.ACTION_DOWN, App.screenX(15), App.screenY(15));
        App.touch(MotionEvent.ACTION_UP, App.screenX(15), App.screenY(15));
        assertEquals(0, RenderView.objectIndex);
        assertEquals(".00", MainActivity.textObjectX.getText().toString());

        view.setSizerType(1);
        App.touch(MotionEvent.ACTION_DOWN, App.screenX(15), App.screenY(15));
        App.touch(MotionEvent.ACTION_MOVE, App.screenX(15) + 20, App.screenY(15) - 10);
        SystemClock.sleep(250);
        App.touch(MotionEvent.ACTION_UP, App.screenX(15) + 20, App.screenY(15) - 10);
        view.setSizerType(0);

        double sizer = RenderView.viewSizer;
        // A drag of 20 pixels right and 10 up moves the part by 20 / sizer and 10 / sizer model
        // units. The Y text shows 10 / sizer because updateObject negates startY.
        assertEquals(20 / sizer, RenderView.objects.get(0).startX, 1e-6);
        assertEquals(new java.text.DecimalFormat("#.00").format(10 / sizer), MainActivity.textObjectY.getText().toString());
        // The hole's rapid at X 5 moves with the part, so the placed movements follow the drag.
        assertEquals(5 + 20 / sizer, RenderView.movementsModified.get(0).getX(), 1e-6);
    }

    @Test
    public void panAndReCenter() throws Exception {
        App.open(App.gcode(RECTANGLE));
        RenderView view = MainActivity.renderView;
        double startX = RenderView.startX, startY = RenderView.startY;

        App.touch(MotionEvent.ACTION_DOWN, 100, 100);
        App.touch(MotionEvent.ACTION_MOVE, 140, 70);
        App.touch(MotionEvent.ACTION_UP, 140, 70);
        // Dragging from (100, 100) to (140, 70) adds 40 to startX and 30 to startY: a finger
        // moving up the screen raises startY, which counts from the bottom.
        assertEquals(startX + 40, RenderView.startX, 1e-6);
        assertEquals(startY + 30, RenderView.startY, 1e-6);

        // two fingers, kept apart, pan the same way
        twoFingers(MotionEvent.ACTION_DOWN, 1, 100, 100, 0);
        twoFingers(MotionEvent.ACTION_POINTER_DOWN, 2, 100, 100, 100);
        // Both fingers move 20 right and 10 up; added to the earlier 40 and 30, that makes 60 and
        // 40.
        twoFingers(MotionEvent.ACTION_MOVE, 2, 120, 90, 100);
        assertEquals(startX + 60, RenderView.startX, 1e-6);
        assertEquals(startY + 40, RenderView.startY, 1e-6);
        twoFingers(MotionEvent.ACTION_POINTER_UP, 2, 120, 90, 100);
        twoFingers(MotionEvent.ACTION_UP, 1, 120, 90, 0);

        view.reCenter();
        // reCenter gives back exactly the start view, so no tolerance is allowed.
        assertEquals(startX, RenderView.startX, 0);
        assertEquals(startY, RenderView.startY, 0);
    }

    // the first finger at (x, y), the second spread pixels to its right
    private static void twoFingers(int action, int count, float x, float y, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + i * spread;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // The index of the last pointer is packed into the action, so POINTER_DOWN and POINTER_UP
        // refer to the second finger.
        MainActivity.renderView.dispatchTouchEvent(MotionEvent.obtain(now, now, action | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void duplicateAndRotateAboutTheCentre() throws Exception {
        App.open(App.gcode(RECTANGLE));
        RenderView view = MainActivity.renderView;
        view.duplicateObject();
        assertEquals(2, RenderView.objects.size());
        // The copy is placed right beside the 30-wide original, at X 30, with the same five
        // movements.
        assertEquals(30, RenderView.objects.get(1).startX, 0);
        assertEquals(5, RenderView.objects.get(1).movements.size());

        // the copy's first point (0, 0) turns about its centre (15, 5)
        view.setRotation(90d);
        Movement first = RenderView.movementsModified.get(6);
        // Turning (30, 0) by 90 degrees about (45, 5): the offset (-15, -5) becomes (5, -15), so
        // the point lands at (50, -10).
        assertEquals(50, first.getX(), 1e-9);
        assertEquals(-10, first.getY(), 1e-9);
        // The program line carries the turned point with six decimals.
        assertTrue(programLines().contains("G00X50.000000Y-10.000000"));
        view.resetRotation();
        assertEquals(30, RenderView.movementsModified.get(6).getX(), 1e-9);
    }

    @Test
    public void programOfOnePierce() throws Exception {
        App.open(App.gcode(ONE_PIERCE));

        List<String> lines = programLines();
        // The program in order: units, absolute mode, two rapids, a D line holding the cut length,
        // the pierce down to Z -25.4, the two cuts, the repeat at M5 and the lift to Z 25.4.
        // Numbers print with six decimals and no leading zero.
        assertEquals(Arrays.asList("G21", "G90", "G00X.000000Y.000000", "G00X.000000Y.000000", "G01D15.500000",
                "G01Z-25.400000", "G01X10.000000Y.000000", "G01X10.000000Y5.500000", "G01X10.000000Y5.500000",
                "G01Z25.400000"), lines);
        assertEquals("1", MainActivity.textPierces.getText().toString());
        assertEquals("15.50", MainActivity.textCutLength.getText().toString());
        // Both rapids go from the origin to the origin, so no travel is counted.
        assertEquals(".00", MainActivity.textNonCutLength.getText().toString());
    }

    @Test
    public void programAndExportKeepPointsAndFeedInEveryLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // German formatting uses a decimal comma; the default is restored in finally so later
        // tests run in their own locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            App.open(App.gcode("G21", "G00 X0 Y0", "M3", "G01 X10 Y5.5 F1500", "M5"));
            assertTrue(programLines().toString(), programLines().contains("G01X10.000000Y5.500000"));
            List<String> exported = new ArrayList<>();
            for (Movement movement : RenderView.objects.get(0).movements) {
                exported.add(movement.toString());
            }
            // The export keeps the source form, feed included.
            assertTrue(exported.toString(), exported.contains("G01 X10 Y5.5 F1500"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void fullCircleIsCutAndDrawnWhole() throws Exception {
        // The rapids span x 0 to 20 and y -10 to 10, the box of the circle added below, so the
        // view fitted at opening takes the circle in.
        App.open(App.gcode("G21", "G00 X20 Y10", "G00 X20 Y-10", "G00 X0 Y0"));
        Movement circle = new Movement();
        circle.ASCIIStringFromSerial = "G03 X0 Y0 I10 J0";
        circle.gMode = 3;
        circle.setI(10);
        // -1 appends to the selected part, here the only one.
        MainActivity.addMovement(-1, circle);
        RenderView view = MainActivity.renderView;
        view.buildPaths();
        App.idle();

        assertTrue(programLines().toString(), programLines().contains("G03X.000000Y.000000I10.000000J.000000"));
        // A full circle of radius 10 is 2 × π × 10 = 62.83 long.
        assertEquals("62.83", MainActivity.textCutLength.getText().toString());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // the lower right of the circle, far from the rapids and the grid
        int x = (int) App.screenX(10 + 10 * Math.sqrt(0.5)), y = (int) App.screenY(-10 * Math.sqrt(0.5));
        boolean green = false;
        // A 3 by 3 pixel patch allows for rounding of the screen point.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int pixel = bitmap.getPixel(x + dx, y + dy);
                green |= Color.green(pixel) > 150 && Color.red(pixel) < 100;
            }
        }
        assertTrue(green);
    }

    static List<String> programLines() {
        List<String> lines = new ArrayList<>();
        for (Movement movement : RenderView.movementsFinal) {
            lines.add(movement.ASCIIStringFromSerial);
        }
        return lines;
    }

    @Test
    public void gridOfCopiesGivesTheWholeSize() throws Exception {
        App.open(App.gcode(RECTANGLE));
        RenderView view = MainActivity.renderView;
        view.grid = true;
        // Three copies across and two up, 5 and 4 apart.
        view.gridRight = 3;
        view.gridUp = 2;
        view.spacingRight = 5;
        view.spacingUp = 4;
        view.gridTotal = 6;
        view.gridNumber = 1;
        RenderView.objects.get(0).startX = 5;
        RenderView.objects.get(0).startY = -3;
        view.buildPaths();
        App.idle();

        // The width is 3 × 30 + 2 × 5 = 100 and the height is 2 × 10 + 4 = 24.
        assertEquals("100.00", MainActivity.widthText.getText().toString());
        assertEquals("24.00", MainActivity.heightText.getText().toString());
        // the selected copy covers the part where it now stands
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertTrue(Color.blue(bitmap.getPixel((int) App.screenX(20), (int) App.screenY(12))) > 150);
    }

    @Test
    public void testCutNumbersSitOnThePierces() throws Exception {
        App.open(App.gcode("G21", "G00 X10 Y5", "M3", "G01 X20 Y5", "G01 X20 Y15", "M5"));
        // With testCut on, buildPaths places the test-cut labels; the first sits on the first
        // pierce, (10, 5), given in screen pixels.
        MainActivity.testCut = 1;
        MainActivity.renderView.buildPaths();

        assertEquals(App.screenX(10), MainActivity.renderView.tcValueX1, 1e-3);
        assertEquals(App.screenY(5), MainActivity.renderView.tcValueY1, 1e-3);
    }

    @Test
    public void arcDistanceThroughThePlotter() throws Exception {
        App.open(App.gcode(ONE_PIERCE));

        // a clockwise half circle of radius 10 counts |dx| + |dy| along the way
        assertEquals(40, MainActivity.plotter.gridMath.arcDistance(0, 10, 0, -10, true, 10));
        // a full circle crosses all four quadrants
        assertEquals(80, MainActivity.plotter.gridMath.arcDistance(0, 10, 0, 10, true, 10));
    }

}
