/*
 * Runs the app's one screen: it binds the layout's views into static fields that RenderView and
 * the tests reach directly, opens each G-code file it is handed as a new part, and sends the
 * finished machine program over a socket. The launch file waits for the first layout pass, because
 * fitting the start view needs the RenderView's size; files that arrive later come through
 * onNewIntent. openFile parses line by line with GCodeParser, sizes the part, converts every part
 * to movements, fits and centres the view, then builds the paths and shows the selected part's
 * position. sendFile copies RenderView.movementsFinal on the calling thread and writes it from a
 * worker thread.
 */
package com.example.ryan.gofabcnc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The one screen of the app: holds the RenderView and the views that it writes to, opens the
 * G-code files it is given as parts, and sends the machine program.
 */
public class MainActivity extends Activity {

    /**
     * Bound in onCreate; being static, a newly created activity replaces them for every reader.
     */
    static TextView textObjectX, textObjectY, widthText, heightText, textPierces, textCutLength, textNonCutLength;
    static ImageButton buttonCutStylesView, stepThruButton;
    static View relativeAction, screenLockout, sendButton;

    /**
     * Picks the unit updateObject shows: millimetres as stored, or inches by dividing by 25.4.
     */
    static boolean measurementsAreInMM = true;
    static final int TC_NONE = 0;
    /**
     * Static, so a value set in one test stays for the next until it is reset; TC_NONE is the off
     * value.
     */
    static int testCut = TC_NONE;
    /**
     * Highlighted step of the program, kept equal to RenderView.movementNumber; -1 means none.
     */
    static int gCodeActiveIndex = 0;
    /**
     * Whether the step-through bar is shown; stepThruButton flips it and swaps the bar with the
     * send button.
     */
    static boolean actionShowing = false;
    /**
     * Set when send is pressed, and cleared by the sending thread when it ends, whether or not the
     * send worked.
     */
    static boolean sendingFile = false;

    static RenderView renderView;
    static Plotter plotter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        renderView = findViewById(R.id.renderView);
        textObjectX = findViewById(R.id.textObjectX);
        textObjectY = findViewById(R.id.textObjectY);
        widthText = findViewById(R.id.widthText);
        heightText = findViewById(R.id.heightText);
        textPierces = findViewById(R.id.textPierces);
        textCutLength = findViewById(R.id.textCutLength);
        textNonCutLength = findViewById(R.id.textNonCutLength);
        buttonCutStylesView = findViewById(R.id.buttonCutStylesView);
        stepThruButton = findViewById(R.id.stepThruButton);
        relativeAction = findViewById(R.id.relativeAction);
        screenLockout = findViewById(R.id.screenLockout);
        sendButton = findViewById(R.id.sendButton);

        plotter = new Plotter(this);
        renderView.resetObjects();
        renderView.ignoreTouch = false;

        // With offsets hidden, this computes them, or does nothing when no movements are placed
        // yet. With offsets shown, it drops them and rebuilds the plain paths. The lockout is
        // shown before the offset work starts.
        buttonCutStylesView.setOnClickListener(v -> {
            if (!renderView.showOffset) {
                if (RenderView.movementsModified.isEmpty()) return;
                screenLockout.setVisibility(View.VISIBLE);
                // The setting is stored as text, so a value that is not a number makes parseFloat
                // throw here.
                float offset = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(this)
                        .getString(getString(R.string.pref_cut_offset), getString(R.string.default_cut_offset)));
                // The whole offset goes to the left of travel and none to the right, with pierces
                // left where they are and no top-left start.
                renderView.generateOffsetMovements(RenderView.movementsModified, RenderView.movementsOffset, offset, 0, false, false);
            } else {
                renderView.disableOffsets();
                renderView.buildPaths();
            }
        });
        stepThruButton.setOnClickListener(v -> {
            if (!actionShowing) {
                actionShowing = true;
                sendButton.setVisibility(View.INVISIBLE);
                relativeAction.setVisibility(View.VISIBLE);
                // Index 0 highlights the first movement as the bar opens; -1 clears the highlight
                // as the bar closes.
                setgCodeActiveIndexTo(0, true);
            } else {
                actionShowing = false;
                relativeAction.setVisibility(View.INVISIBLE);
                showSendButton();
                setgCodeActiveIndexTo(-1, true);
            }
        });
        // Steps the highlight back or forward by one pierce.
        findViewById(R.id.buttonPreviousPierce).setOnClickListener(v -> renderView.skipToPierce(-1));
        findViewById(R.id.buttonNextPierce).setOnClickListener(v -> renderView.skipToPierce(1));
        sendButton.setOnClickListener(v -> {
            sendingFile = true;
            // while the offset script runs, MovementCallback sends once the program is built
            if (screenLockout.getVisibility() != View.VISIBLE) {
                sendFile();
            }
        });

        // the screen size and the start view need the laid out view
        renderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so only the first layout pass opens the launch file; every
                // later pass would otherwise add the same file again as another part.
                renderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RenderView.screenWidth = renderView.getWidth();
                RenderView.screenHeight = renderView.getHeight();
                // A plain launch has no data, and openFile then returns without making a part.
                openFile(getIntent().getData());
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each later file becomes one more part beside the ones already open.
        openFile(intent.getData());
    }

    // Reads a G-code file into a new part
    void openFile(Uri uri) {
        if (uri == null) return;
        // A bare path or a file URI is read straight from disk; any other scheme, such as content,
        // goes through the ContentResolver.
        boolean isFile = uri.getScheme() == null || uri.getScheme().equals("file");
        String path = isFile ? uri.getPath() : uri.toString();

        renderView.resetDisplayForNewObject();
        Object object = renderView.newObject(path);
        GCodeParser parser = new GCodeParser(this);
        parser.resetProcessor();
        int lineNumber = 0;
        // Both streams close when the block ends; on an IOException the toast shows it, and the
        // part keeps whatever lines were parsed before.
        try (InputStream stream = isFile ? new FileInputStream(path) : getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                parser.processMessage(line);
                // Checked after every line, so each bad line gets its own toast with its 1-based
                // number while the rest still loads.
                if (parser.errorReadingFile) {
                    Toast.makeText(this, getString(R.string.error_reading_line, lineNumber, path), Toast.LENGTH_LONG).show();
                }
            }
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        // The size comes from the parser's extremes: a square drawn from 0 to 20 on both axes
        // gives 20 by 20.
        object.width = parser.maxX - parser.minX;
        object.height = parser.maxY - parser.minY;
        if (parser.piercePointsFound) {
            // Reordering happens only when the file had pierce points to order by.
            renderView.orderInsideOut(RenderView.objectIndex);
        }

        // start view: the whole layout, centred, on 80 % of the screen
        renderView.convertObjectsToMovements();
        // Held to at least 1, so an empty or single-point layout cannot divide by zero below.
        double width = Math.max(renderView.bigMaxX - renderView.bigMinX, 1);
        double height = Math.max(renderView.bigMaxY - renderView.bigMinY, 1);
        // For example, a 62 by 20 layout on a 1000 by 500 view gives min(16.13, 25) = 16.13, and
        // times 0.8 that is 12.90 pixels per unit.
        double sizer = 0.8 * Math.min(RenderView.screenWidth / width, RenderView.screenHeight / height);
        renderView.setViewSizer(sizer);
        // Shifts the view so the layout's box sits in the middle: with the numbers above and
        // bigMinX 0, startX = (1000 - 62 × 12.90) / 2 = 100.
        renderView.setStartX((RenderView.screenWidth - width * sizer) / 2 - renderView.bigMinX * sizer);
        // The same for Y; startY counts up from the view's bottom edge.
        renderView.setStartY((RenderView.screenHeight - height * sizer) / 2 - renderView.bigMinY * sizer);

        renderView.buildPaths();
        updateObject();
    }

    // Appends a movement to a part, -1 being the selected one
    static void addMovement(int index, Movement movement) {
        RenderView.objects.get(index == -1 ? RenderView.objectIndex : index).movements.add(movement);
    }

    // Shows the selected part's position
    static void updateObject() {
        // The pattern has no digit before the point, so zero prints as ".00" and 0.5 as ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        Object object = RenderView.objects.get(RenderView.objectIndex);
        if (measurementsAreInMM) {
            textObjectX.setText(df.format(object.startX));
            // Y is shown negated, so the stored startY and the figure on screen have opposite
            // signs.
            textObjectY.setText(df.format(object.startY * -1f));
        } else {
            // There are 25.4 mm to the inch; dividing by -25.4 converts and negates in one step.
            textObjectX.setText(df.format(object.startX / 25.4));
            textObjectY.setText(df.format(object.startY / -25.4));
        }
    }

    // Moves the highlighted line of the machine program
    static void setgCodeActiveIndexTo(int index, boolean redraw) {
        gCodeActiveIndex = index;
        // RenderView reads movementNumber to know which step to draw highlighted.
        RenderView.movementNumber = index;
        // Callers can pass false to move the index without a redraw.
        if (redraw) {
            renderView.drawHighlight();
        }
    }

    static void showSendButton() {
        sendButton.setVisibility(View.VISIBLE);
    }

    // Sends every line of the machine program to the machine at the address in the settings
    static void sendFile() {
        // The method is static, so it takes its context from the RenderView.
        Context context = renderView.getContext();
        String address = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_machine_address), context.getString(R.string.default_machine_address));
        ArrayList<String> lines = new ArrayList<>();
        // The lines are copied on the calling thread, so the worker writes its own list and never
        // walks movementsFinal.
        for (Movement movement : RenderView.movementsFinal) {
            lines.add(movement.ASCIIStringFromSerial);
        }
        new Thread(() -> {
            // The address splits at its last colon into host and port. With no colon, substring(0,
            // -1) throws, and a port that is not a number makes parseInt fail; both cases land in
            // the catch below.
            int colon = address.lastIndexOf(':');
            try (Socket socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
                 Writer writer = new OutputStreamWriter(socket.getOutputStream())) {
                for (String line : lines) {
                    // Each line ends in a newline; closing the writer at the end of the block
                    // flushes what is buffered.
                    writer.write(line + "\n");
                }
            } catch (IOException | RuntimeException e) {
                // The toast is posted to the main looper because this code runs on the worker
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
                        context.getString(R.string.machine_unreachable, address), Toast.LENGTH_LONG).show());
            }
            sendingFile = false;
        }).start();
    }
}
