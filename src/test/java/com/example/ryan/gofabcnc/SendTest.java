/*
 * Tests sending against a local ServerSocket that plays the machine. Each test stores that
 * socket's address under machine_address, opens a program and clicks send. receive gathers lines
 * until the app closes the connection, then waits for MainActivity.sendingFile to clear, so tests
 * can check both the lines and the flag.
 */
package com.example.ryan.gofabcnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the send button sends the program to the machine at the address in the settings. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

    @Test
    public void sendButtonSendsEveryLineInOrder() throws Exception {
        // Port 0 takes any free port, and binding to loopback keeps the listener local.
        try (ServerSocket machine = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after ten seconds, so a send that never connects fails the test
            // instead of hanging it.
            machine.setSoTimeout(10000);
            setAddress("127.0.0.1:" + machine.getLocalPort());
            App.open(App.gcode(LayoutTest.ONE_PIERCE));
            // the part is dragged 20 px to the right before the send
            MainActivity.renderView.setSizerType(1);
            App.touch(MotionEvent.ACTION_DOWN, App.screenX(5), App.screenY(2));
            App.touch(MotionEvent.ACTION_MOVE, App.screenX(5) + 20, App.screenY(2));
            App.touch(MotionEvent.ACTION_UP, App.screenX(5) + 20, App.screenY(2));
            MainActivity.renderView.setSizerType(0);
            // Read after the drag and before the click, so the comparison below also covers the
            // moved part.
            List<String> expected = LayoutTest.programLines();

            MainActivity.sendButton.performClick();
            List<String> received = receive(machine);
            assertEquals(expected, received);
            assertEquals("G21", received.get(0));
            // The 20 px drag divided by viewSizer gives millimetres: with a viewSizer of 4 the
            // line is G00X5.000000Y.000000, because the # pattern drops a leading zero.
            assertEquals("G00X" + new DecimalFormat("#.000000").format(20 / RenderView.viewSizer) + "Y.000000", received.get(2));
            assertFalse(MainActivity.sendingFile);
        }
    }

    @Test
    public void sendWaitsForTheOffsetProgram() throws Exception {
        try (ServerSocket machine = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            machine.setSoTimeout(10000);
            setAddress("127.0.0.1:" + machine.getLocalPort());
            App.open(App.gcode(OffsetTest.RECTANGLE_CCW));

            MainActivity.buttonCutStylesView.performClick();
            MainActivity.sendButton.performClick();
            // Checked right after the click and before App.idle, so the send must still be pending
            // here.
            assertTrue(MainActivity.sendingFile);
            App.idle();
            assertTrue(receive(machine).contains("G01X19.000000Y1.000000"));
        }
    }

    private static List<String> receive(ServerSocket machine) throws Exception {
        List<String> received = new ArrayList<>();
        try (Socket socket = machine.accept();
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                received.add(line);
            }
        }
        // The flag may clear just after the socket closes, so this waits up to 200 × 25 ms = 5 s.
        // It returns even if the flag stays set and leaves that to the caller's assertion.
        for (int i = 0; i < 200 && MainActivity.sendingFile; i++) {
            Thread.sleep(25);
        }
        return received;
    }

    @Test
    public void unreachableMachineIsToldToTheUser() throws Exception {
        int port;
        // The port is bound and released at once, so nothing listens on it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        setAddress("127.0.0.1:" + port);
        App.open(App.gcode(LayoutTest.ONE_PIERCE));

        MainActivity.sendButton.performClick();
        // Waits up to 5 s, calling App.idle each pass, and stops only once a toast exists and the
        // flag is clear.
        for (int i = 0; i < 200 && (ShadowToast.getLatestToast() == null || MainActivity.sendingFile); i++) {
            Thread.sleep(25);
            App.idle();
        }
        assertEquals("Could not reach the machine at 127.0.0.1:" + port, ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.sendingFile);
    }

    private static void setAddress(String address) {
        // commit writes synchronously, so the address is stored before the next click reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("machine_address", address).commit();
    }
}
