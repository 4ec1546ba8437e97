/*
 * Test helpers that open MainActivity under Robolectric the way Android hands it files, write
 * G-code to temporary files, send single-finger touches to the RenderView, and map model
 * coordinates to screen pixels using the view's current sizer and start offsets.
 */
package com.example.ryan.gofabcnc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens the app with G-code files as Android does: the first by the launch intent, the rest by onNewIntent. */
class App {

    /**
     * The lines are joined with newlines and no final one; the file is deleted when the JVM exits.
     */
    static File gcode(String... lines) throws IOException {
        File file = File.createTempFile("part", ".nc");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", lines).getBytes());
        return file;
    }

    /**
     * At least one file is needed. setup() drives the activity through its start, and the final
     * idle runs whatever was posted to the main looper.
     */
    static ActivityController<MainActivity> open(File... files) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(files[0]))).setup();
        for (int i = 1; i < files.length; i++) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(files[i])));
        }
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // one finger event on the RenderView, at screen pixels
    static void touch(int action, double x, double y) {
        long now = SystemClock.uptimeMillis();
        MainActivity.renderView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (float) x, (float) y, 0));
    }

    static double screenX(double x) {
        return x * RenderView.viewSizer + RenderView.startX;
    }

    /**
     * Screen Y grows downward while model Y grows upward, and startY counts from the bottom, hence
     * the subtraction from the screen height.
     */
    static double screenY(double y) {
        return RenderView.screenHeight - RenderView.startY - y * RenderView.viewSizer;
    }
}
