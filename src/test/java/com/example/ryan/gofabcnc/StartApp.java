/*
 * A single Robolectric test used as a command-line driver, in which system properties choose the
 * files to open and the actions to run. The actions run in the fixed code order (address, open,
 * styles, steps, move, reverse, discover, send), whatever order -Dpress lists them in. Afterwards
 * it prints the summary fields, the last toast and the machine program with the highlighted line
 * marked, then renders the window to a PNG. Nothing is asserted.
 */
package com.example.ryan.gofabcnc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command, not a test: opens the G-code files given in -Dgcode=a.nc,b.nc in the app as
 * Android would, optionally presses buttons (-Dpress=styles,send; -Dsteps=N next-pierce presses)
 * discovers the selected part's cut paths (-Dpress=discover), drags the selected part by DX,DY mm
 * (-Dmove=DX,DY) and prints the layout file, or prints the reversed layout (-Dpress=reverse),
 * prints what the screen shows and the machine program, and writes a PNG of the screen (-Dpng).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With no -Dgcode, splitting the empty string gives one empty name, which becomes the
        // working directory's absolute path.
        String[] files = System.getProperty("gcode", "").split(",");
        // Actions are matched with contains, so -Dpress is a free comma list, and any word
        // containing a keyword triggers that action.
        String press = System.getProperty("press", "");
        String machine = System.getProperty("machine");
        if (machine != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("machine_address", machine).commit();
        }
        ActivityController<MainActivity> controller = App.open(Arrays.stream(files).map(file -> new File(file).getAbsoluteFile()).toArray(File[]::new));
        if (press.contains("styles")) {
            MainActivity.buttonCutStylesView.performClick();
            App.idle();
        }
        // The default -1 skips the step panel, 0 opens it without advancing, and a non-number
        // throws NumberFormatException.
        int steps = Integer.parseInt(System.getProperty("steps", "-1"));
        if (steps >= 0) {
            MainActivity.stepThruButton.performClick();
            for (int i = 0; i < steps; i++) {
                controller.get().findViewById(R.id.buttonNextPierce).performClick();
            }
            App.idle();
        }
        String move = System.getProperty("move");
        if (move != null) {
            // Object resolves to the package's own class with bounds fields, not java.lang.Object.
            // The drag starts at the centre of the selected part's bounding box.
            Object part = RenderView.objects.get(RenderView.objectIndex);
            float x = (float) App.screenX((part.minX + part.maxX) / 2);
            float y = (float) App.screenY((part.minY + part.maxY) / 2);
            // Millimetres become pixels by multiplying by viewSizer: -Dmove=10,5 with a viewSizer
            // of 4 gives a 40 px, 20 px drag.
            float dx = (float) (Double.parseDouble(move.split(",")[0]) * RenderView.viewSizer);
            float dy = (float) (Double.parseDouble(move.split(",")[1]) * RenderView.viewSizer);
            MainActivity.renderView.setSizerType(1);
            App.touch(MotionEvent.ACTION_DOWN, x, y);
            // dy is subtracted, so a positive DY moves the touch up the screen.
            App.touch(MotionEvent.ACTION_MOVE, x + dx, y - dy);
            Thread.sleep(250);
            App.touch(MotionEvent.ACTION_UP, x + dx, y - dy);
            MainActivity.renderView.setSizerType(0);
            App.idle();
            System.out.print("layout file:\n" + new String(Files.readAllBytes(new File(controller.get().getFilesDir(), "layout.txt").toPath())));
        }
        if (press.contains("reverse")) {
            MainActivity.renderView.reverseMovementsModified();
            System.out.println("reversed layout:");
            for (Movement movement : RenderView.movementsReverse) {
                System.out.println("  " + movement.ASCIIStringFromSerial);
            }
        }
        if (press.contains("discover")) {
            MainActivity.renderView.discoverParts(RenderView.objects.get(RenderView.objectIndex).movements);
            App.idle();
            for (CutPath cutPath : RenderView.objects.get(RenderView.objectIndex).cutPaths) {
                System.out.println("cut path of part " + RenderView.objectIndex + ": inside " + cutPath.inside + ", start "
                        + cutPath.startX + " " + cutPath.startY + ", " + cutPath.movements.size() + " movements");
            }
            // Skipped when part 0 itself is selected. Otherwise moveCutPathToObject gets the
            // selected index and two zeros, and the cut-path counts of part 0 and the selected
            // part are printed so the change can be seen.
            if (RenderView.objectIndex > 0) {
                MainActivity.renderView.moveCutPathToObject(RenderView.objectIndex, 0, 0);
                System.out.println("first cut path moved to part 0; cut paths per part: "
                        + RenderView.objects.get(0).cutPaths.size() + ", " + RenderView.objects.get(RenderView.objectIndex).cutPaths.size());
            }
        }
        if (press.contains("send")) {
            MainActivity.sendButton.performClick();
            // Waits up to 100 × 50 ms = 5 s for the send flag to clear, then a further 100 ms and
            // App.idle. Nothing is printed about a send still running after that.
            for (int i = 0; i < 100 && MainActivity.sendingFile; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(100);
            App.idle();
        }

        System.out.println("parts: " + RenderView.objects.size() + ", selected at X " + MainActivity.textObjectX.getText()
                + " Y " + MainActivity.textObjectY.getText());
        System.out.println("width " + MainActivity.widthText.getText() + ", height " + MainActivity.heightText.getText()
                + ", pierces " + MainActivity.textPierces.getText() + ", cut length " + MainActivity.textCutLength.getText()
                + ", travel " + MainActivity.textNonCutLength.getText());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("last message: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("machine program:");
        // The line at movementNumber gets a > prefix. movementNumber is wider than int, hence the
        // cast when indexing below.
        for (int i = 0; i < RenderView.movementsFinal.size(); i++) {
            System.out.println((i == RenderView.movementNumber ? "> " : "  ") + RenderView.movementsFinal.get(i).ASCIIStringFromSerial);
        }
        if (RenderView.movementNumber > -1) {
            System.out.println("highlighted line " + RenderView.movementNumber + ": "
                    + RenderView.movementsFinal.get((int) RenderView.movementNumber).ASCIIStringFromSerial);
        }

        View screen = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so drawing onto it captures the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Defaults to target/screen.png under the working directory. The parent directory must
        // already exist, or FileOutputStream throws.
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }
}
