/*
 * Draws a CNC cutting layout on an Android view and turns the placed parts into machine G-code.
 * Each part in objects holds its own movements. buildPaths runs convertObjectsToMovements, which
 * scales, rotates and places every part into movementsModified. It then runs createGCode, which
 * writes command text and cut statistics into movementsFinal, and finally the draw methods, which
 * fill the Path fields that onDraw paints through an offscreen bitmap. Touch gestures pan and zoom
 * the view, or move, size and rotate the selected part, depending on viewSizerType. Kerf offsets
 * and part discovery run as JavaScript in a hidden WebView, and their results arrive
 * asynchronously in the two inner callbacks. Many fields are static, and the class writes
 * MainActivity's static views and flags directly.
 */
package com.example.ryan.gofabcnc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class RenderView extends View {

    String TAG = "RV";

    // Screen Resolution
    public static double screenWidth;
    /**
     * Used to flip Y: the screen Y of a model point is screenHeight - startY - y * viewSizer, so
     * the model origin sits startY pixels above the bottom edge.
     */
    public static double screenHeight;

    // Object bounds
    public static double maxX;
    /**
     * Scratch bounds. convertObjectsToMovements uses them for each part's box in model
     * millimetres, then drawBorder overwrites them with screen pixels, so their meaning depends on
     * which of the two ran last.
     */
    public static double minX;
    public static double maxY;
    public static double minY;

    // Paints
    public static Paint paintBackground = new Paint();
    /**
     * The paints are static, so every RenderView shares them and each init call sets their colours
     * again.
     */
    public static Paint paintBorder = new Paint();
    public static Paint paintBigBorder = new Paint();
    public static Paint paintGridObjects = new Paint();
    public static Paint paintCrosshairs = new Paint();
    public static Paint paintGo = new Paint();
    public static Paint paintLinear = new Paint();
    public static Paint paintArc = new Paint();
    public static Paint paintHighlight = new Paint();
    public static Paint paintTrace = new Paint();
    public static Paint paintIgnite = new Paint();
    public static Paint paintTest = new Paint();
    public static Paint paintStart = new Paint();
    public static Paint paintGrid = new Paint();
    public static Paint paintWalkThru = new Paint();
    public static Paint paintGridObjectsPending = new Paint();
    public static Paint paintGridObjectsDone = new Paint();
    public static Paint paintGridObjectsSelected = new Paint();
    public static Paint paintPlasma = new Paint();
    public static Paint paintOffset = new Paint();
    public static Paint paintOffsetGo = new Paint();
    public static Paint paintText = new Paint();

    public static Paint paintInside = new Paint();
    public static Paint paintOutside = new Paint();

    // These fields control the actual view sizing and "x / y" starting point offset for rendering
    public static int viewSizerType = 0;
    /**
     * startX is the screen X of the model origin in pixels. startY is the origin's height above
     * the bottom edge in pixels, which is why panning adds the finger's upward movement to it.
     */
    public static double startX = 0;
    public static double startY = 0;
    public static double startZ = 0;
    /**
     * Pixels per millimetre. Every model coordinate, grid step, circle radius and label size is
     * multiplied by it before drawing.
     */
    public static double  viewSizer = 1;

    public static double programStartX = 0;
    public static double programStartY = 0;
    public static double softStartX = 0;

    /**
     * Placed parts in layout order. objectIndex selects the one that drags, sizing, rotation,
     * duplication and part discovery act on.
     */
    public static ArrayList<Object> objects = new ArrayList<>();
    public static int objectIndex = 0;
    public static double objectSizer = 1;
    public static double objectRotator = 1d;
    public static double objectRotation = 0d;
    public static ArrayList<Movement> movements = new ArrayList<>();
    /**
     * movementsModified holds every part's movements after scaling, rotation and placement, in
     * model millimetres, each linked to its predecessor through lastMovement. movementsOffset is
     * either a plain copy of it or the offset script's result.
     */
    public static ArrayList<Movement> movementsModified = new ArrayList<>();
    public static ArrayList<Movement> movementsOffset = new ArrayList<>();
    /**
     * movementsFinal is what is stepped through: the command text of the modified or offset
     * movements plus style -1 control lines, so its indices differ from those of
     * movementsModified.
     */
    public static ArrayList<Movement> movementsFinal = new ArrayList<>();
    /**
     * Filled by reverseMovementsModified with the modified path walked backwards.
     */
    public static ArrayList<Movement> movementsReverse = new ArrayList<>();
    public static int movementHighlight = -1;
    public static ArrayList<String> gCodeLines = new ArrayList<>();

    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    private Path pathBorder = new Path();
    private Path pathBigBorder = new Path();
    private Path pathGridObjects = new Path();
    private Path pathCrosshairs = new Path();
    private Path pathGo = new Path();
    private Path pathLinear = new Path();
    private Path pathArc = new Path();
    public Path pathHighlight = new Path();
    public Path pathTrace = new Path();
    private Path pathIgnite = new Path();
    private Path pathTest = new Path();
    private Path pathStart = new Path();
    private Path pathGrid = new Path();
    private Path pathWalkThru = new Path();
    private Path pathGridObjectsPending = new Path();
    private Path pathGridObjectsDone = new Path();
    private Path pathGridObjectsSelected = new Path();
    private Path pathPlasma = new Path();
    private Path pathOffset = new Path();
    private Path pathOffsetGo = new Path();

    private Path pathOutSide = new Path();
    private Path pathInside = new Path();

    public boolean showG00Movements = false;

    /**
     * Index into movementsFinal of the step-through position. A value of -1 means nothing is
     * highlighted, and it also stops onDraw from painting the trace.
     */
    static long movementNumber;

    /**
     * Values of viewSizerType. With one finger, mode 0 pans the view and mode 1 drags the selected
     * part. With two fingers, mode 0 zooms the view, mode 2 resizes the part and mode 3 rotates
     * it, and every mode also pans. VIEW_GRID has no gesture of its own in onTouchEvent.
     */
    private int VIEW_VIEWSIZER = 0;
    private int VIEW_POINTER = 1;
    private int VIEW_OBJECTSIZER = 2;
    private int VIEW_ROTATOR = 3;
    private int VIEW_GRID = 4;

    boolean firstTimeCheckingScreenObjects = false;
    /**
     * Finger positions are -1 while that finger is up. The first finger's position stays fixed at
     * the press point for panning, but a part drag moves it along with each move event.
     */
    private double firstFingerX = -1;
    private double firstFingerY = -1;
    private double secondFingerX = -1;
    private double secondFingerY = -1;
    private double sizerCenterX = 0;
    private double sizerCenterY = 0;
    private double fingerDistance = 0;
    private int fingerCount = 0;
    /**
     * Starts true, so every touch is swallowed until another class clears it.
     */
    public boolean ignoreTouch = true;

    private long firstFingerPressTime;
    /**
     * A press released less than this many milliseconds after it began counts as a tap that
     * selects a part. For example, 150 ms is a tap and 250 ms is not.
     */
    private static final int MAX_CLICK_DURATION = 200;

    /**
     * The default values are set by setViewSizer, setStartX and setStartY, and reCenter restores
     * them. The old values are snapshots taken on finger down, and gestures scale or offset from
     * them.
     */
    private double defaultStartX = 0;
    private double oldStartX = 0;
    private double defaultStartY = 0;
    private double oldStartY = 0;
    private double oldStartZ = 0;
    private double defaultviewSizer = 1d;
    private double oldViewSizer = 1d;

    public boolean dimensionsAreInMM = true;
    /**
     * Divides millimetre values for display when measurements are in inches, and sets the grid
     * step in inch mode.
     */
    double MM_PER_INCH = 25.4;

    boolean resizeButtonNotShowing = true;

    /**
     * Grid copy layout: gridRight columns by gridUp rows of the whole design, spacingRight and
     * spacingUp millimetres apart, stopping after gridTotal cells.
     */
    public int gridUp = 1;
    public int gridRight = 1;
    public int spacingUp = 10;
    public int spacingRight = 10;
    public int gridTotal = 100;
    public boolean grid = false;
    public int gridUpSelected = 1;
    public int gridRightSelected = 1;

    /**
     * Bounding box of all parts together in model millimetres, recomputed by
     * convertObjectsToMovements and used for the big border and the grid cells.
     */
    public double bigMinX = 0d;
    public double bigMinY = 0d;
    public double bigMaxX = 0d;
    public double bigMaxY = 0d;

    private double oldObjectSizer = 1d;
    private double oldObjectRotator = 1d;
    private double oldObjectRotation = 0d;

    public boolean movementsFinalReady = false;

    long gCodeLineTracker;
    public boolean showOffset = false;

    public boolean showHighlight = false;
    public double plasmaX = 0;
    public double plasmaY = 0;
    public double totalWidth;
    public double totalHeight;


    /**
     * Results of the last createGCode run: cut length and rapid travel length in millimetres, and
     * the number of pierces.
     */
    public static double lengthOfCutsTotal;
    public static double lengthOfNonCutsTotal;
    public static long piercePointsTotal;

    // Screen positions of the test cut labels 1 to 7
    float tcValueX1;
    float tcValueY1;
    float tcValueX2;
    float tcValueY2;
    float tcValueX3;
    float tcValueY3;
    float tcValueX4;
    float tcValueY4;
    float tcValueX5;
    float tcValueY5;
    float tcValueX6;
    float tcValueY6;
    float tcValueX7;
    float tcValueY7;

    public double objectsMinX;
    public double objectsMinY;

    /**
     * Re-entry guard for buildPaths. While it is set, update() does not invalidate.
     */
    public boolean drawing = false;

    /**
     * Bound to the thread that constructs the view. convertObjectsToMovements posts its width and
     * height text updates through it.
     */
    Handler handler = new Handler();

    /**
     * Rotation gesture state: radians is the finger angle at the second finger's down event, and
     * newRadians is the current finger angle.
     */
    double deltaX, deltaY, radians, newRadians;

    /**
     * One-based number of the grid cell being cut. drawGrid colours cells below it as done, the
     * cell itself as selected and higher cells as pending.
     */
    public int gridNumber;
    /**
     * Model coordinates of the last drawn point up to and including the highlighted step, set by
     * drawHighlight.
     */
    public double lastHighlightX;
    public double lastHighlightY;

    /**
     * createGCode writes an arc as a straight G01 line when it is shorter than arcDistanceMinimum
     * millimetres, or when its centre lies more than arcDistanceMaximum from the start point in X
     * or Y.
     */
    double arcDistanceMinimum = 1d;
    double arcDistanceMaximum = 1000d;

    /**
     * Whether the torch was on just before the highlighted step, as worked out by drawHighlight
     * from the Z changes before it.
     */
    public boolean plasmaOnAtHighlight = false;
    /**
     * Set by gestures that change a part, and cleared at the end of buildPaths.
     */
    public boolean designModified = true;

    public double mmPerStepX;
    public double mmPerStepY;
    public double mmPerStepZ;

    /**
     * Off-screen WebView that runs the offset and part-discovery scripts. It is never added to a
     * layout here.
     */
    private WebView webView;
    Context myContext;

    /**
     * Each constructor keeps the context, which is used for file output and the WebView, then
     * calls init.
     */
    public RenderView(Context context) {
        super(context);
        myContext = context;
        init(null, 0);
    }

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        myContext = context;
        init(attrs, 0);
    }

    public RenderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        myContext = context;
        init(attrs, defStyle);
    }

    /**
     * Sets up all shared paints, then starts loading the script page. The constructors call it
     * with attrs and defStyle, which it does not read.
     */
    private void init(AttributeSet attrs, int defStyle) {

        paintBackground.setColor(Color.argb(255,0,0,0));
        paintBackground.setStyle(Paint.Style.FILL);

        paintBorder.setColor(Color.argb(100,255,255,255));
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(4);

        paintBigBorder.setColor(Color.argb(100,255,150,150));
        paintBigBorder.setStyle(Paint.Style.STROKE);
        paintBigBorder.setStrokeWidth(2);

        paintGrid.setColor(Color.argb(50,100,100,100));
        paintGrid.setStyle(Paint.Style.STROKE);

        paintCrosshairs.setColor(Color.rgb(150,70,180));
        paintCrosshairs.setStyle(Paint.Style.STROKE);
        paintCrosshairs.setStrokeWidth(2);

        paintPlasma.setColor(Color.argb(255,255,0,255));
        paintPlasma.setStyle(Paint.Style.FILL);

        paintStart.setColor(Color.argb(150,50,100,255));
        paintStart.setStyle(Paint.Style.FILL);

        paintGo.setColor(Color.RED);
        paintGo.setStyle(Paint.Style.STROKE);

        paintLinear.setColor(Color.GREEN);
        paintLinear.setStyle(Paint.Style.STROKE);
        paintLinear.setStrokeWidth(2);
        paintLinear.setAntiAlias(true);

        paintArc.setColor(Color.GREEN);
        paintArc.setStyle(Paint.Style.STROKE);
        paintArc.setStrokeWidth(2);

        paintInside.setColor(Color.RED);
        paintInside.setStyle(Paint.Style.STROKE);
        paintInside.setStrokeWidth(2);
        paintInside.setAntiAlias(true);

        paintOutside.setColor(Color.GREEN);
        paintOutside.setStyle(Paint.Style.STROKE);
        paintOutside.setStrokeWidth(2);
        paintOutside.setAntiAlias(true);

        paintIgnite.setColor(Color.argb(150,255,255,0));
        paintIgnite.setStyle(Paint.Style.FILL);

        paintHighlight.setColor(Color.BLUE);
        paintHighlight.setStyle(Paint.Style.STROKE);
        paintHighlight.setStrokeWidth(3);
        paintHighlight.setAntiAlias(true);

        paintTrace.setColor(Color.rgb(200,0, 200));
        paintTrace.setStyle(Paint.Style.STROKE);
        paintTrace.setStrokeWidth(3);
        paintTrace.setAntiAlias(true);

        paintTest.setColor(Color.CYAN);
        paintTest.setStyle(Paint.Style.STROKE);

        paintGridObjects.setColor(Color.argb(50,100,100,100));
        paintGridObjects.setStyle(Paint.Style.FILL);

        paintGridObjectsDone.setColor(Color.rgb(200,0, 200));
        paintGridObjectsDone.setStyle(Paint.Style.FILL);

        paintGridObjectsSelected.setColor(Color.argb(200,0,0, 255));
        paintGridObjectsSelected.setStyle(Paint.Style.FILL_AND_STROKE);
        paintGridObjectsSelected.setStrokeWidth(3);

        paintWalkThru.setColor(Color.CYAN);
        paintWalkThru.setStyle(Paint.Style.STROKE);
        paintWalkThru.setStrokeWidth(2);

        paintGridObjectsPending.setColor(Color.argb(100,100,255,0));
        paintGridObjectsPending.setStyle(Paint.Style.FILL);

        paintOffset.setColor(Color.rgb(200,230,255));
        paintOffset.setStyle(Paint.Style.STROKE);
        paintOffset.setStrokeWidth(2);

        paintText.setColor(Color.WHITE);
        paintText.setStyle(Paint.Style.FILL);

        // Enables javascript debugging via chrome
        WebView.setWebContentsDebuggingEnabled(true);

        // The page loads asynchronously, so the processGcode and discoverParts functions that
        // later evaluateJavascript calls use exist only once loading has finished.
        webView = new WebView(myContext);
        webView.getSettings().setJavaScriptEnabled(true);
        Log.e(TAG, "Loading webview");
        webView.loadUrl("file:///android_asset/display.htm");

        setEnabled(false);
    }

    void createBitMap() {

    }


    /**
     * Paints every path onto an offscreen bitmap, which is sized once from the measured size at
     * the first draw, then copies the bitmap to the screen. Paths painted later cover earlier
     * ones, so the plasma marker, highlight and trace sit above the cut lines, grid and borders.
     * Rapid moves appear only when showG00Movements is set, the offset path only when showOffset
     * is set, and the grid cell rectangles only in grid mode.
     */
    @Override
    public void onDraw(Canvas canvas) {

        if(bitmap == null) {
            bitmap = Bitmap.createBitmap(getMeasuredWidth(),
                    getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }

        bitmapCanvas.save();

        // The bitmap is reused between frames, so this fill erases the previous frame before
        // anything is drawn.
        bitmapCanvas.drawRect(0, 0, getWidth(), getHeight(), paintBackground);

        // draw the paths
        bitmapCanvas.drawPath(pathGrid, paintGrid);
        bitmapCanvas.drawPath(pathCrosshairs, paintCrosshairs);
        bitmapCanvas.drawPath(pathIgnite, paintIgnite);
        bitmapCanvas.drawPath(pathLinear, paintLinear);
        bitmapCanvas.drawPath(pathArc, paintArc);
        bitmapCanvas.drawPath(pathInside, paintInside);
        bitmapCanvas.drawPath(pathOutSide, paintOutside);
        if(showG00Movements) {
            bitmapCanvas.drawPath(pathGo, paintGo);
        }
        bitmapCanvas.drawPath(pathStart, paintStart);
        bitmapCanvas.drawPath(pathBigBorder, paintBigBorder);
        bitmapCanvas.drawPath(pathBorder, paintBorder);
        if(showOffset) {
            bitmapCanvas.drawPath(pathOffset, paintOffset);
            if(showG00Movements)
            {
                bitmapCanvas.drawPath(pathOffsetGo, paintOffsetGo);
            }
        }
        if(grid) {
            bitmapCanvas.drawPath(pathGridObjectsPending, paintGridObjectsPending);
            bitmapCanvas.drawPath(pathGridObjectsDone, paintGridObjectsDone);
            bitmapCanvas.drawPath(pathGridObjectsSelected, paintGridObjectsSelected);
        }
        // The trace is painted only while a step is active, because disableOffsets and reset set
        // movementNumber to -1.
        if (movementNumber > -1) {
            bitmapCanvas.drawPath(pathTrace, paintTrace);
        }
        bitmapCanvas.drawPath(pathHighlight, paintHighlight);

        bitmapCanvas.drawPath(pathPlasma, paintPlasma);

        // Labels 1 to 7 go at the first seven pierce points recorded by drawMovements. The text
        // size of 10 * viewSizer, shifted 3 units left and 4 down, keeps each digit near the
        // centre of its ignition circle, whose radius is 5 * viewSizer.
        if (MainActivity.testCut != MainActivity.TC_NONE) {
            paintText.setTextSize((int) (viewSizer * 10));
            bitmapCanvas.drawText("1", tcValueX1 - (int) (viewSizer*3), tcValueY1 + (int) (viewSizer*4), paintText);
            bitmapCanvas.drawText("2", tcValueX2 - (int) (viewSizer*3), tcValueY2 + (int) (viewSizer*4), paintText);
            bitmapCanvas.drawText("3", tcValueX3 - (int) (viewSizer*3), tcValueY3 + (int) (viewSizer*4), paintText);
            bitmapCanvas.drawText("4", tcValueX4 - (int) (viewSizer*3), tcValueY4 + (int) (viewSizer*4), paintText);
            bitmapCanvas.drawText("5", tcValueX5 - (int) (viewSizer*3), tcValueY5 + (int) (viewSizer*4), paintText);
            bitmapCanvas.drawText("6", tcValueX6 - (int) (viewSizer*3), tcValueY6 + (int) (viewSizer*4), paintText);
            bitmapCanvas.drawText("7", tcValueX7 - (int) (viewSizer*3), tcValueY7 + (int) (viewSizer*4), paintText);
        }

        bitmapCanvas.restore();
        canvas.drawBitmap(bitmap, 0, 0, paintBackground);
        super.onDraw(canvas);

    }

    /**
     * Tracks fingers across down, up and move events and applies the gesture chosen by
     * viewSizerType. Zoom, resize and rotation compute absolute values from the snapshots taken on
     * finger down rather than adding up changes; only a part drag moves its reference point on
     * each event. It always returns true so the rest of the gesture keeps arriving.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(ignoreTouch) {
            return true;
        }
        // With no parts there is nothing to select or move, and the steps below read
        // objects.get(objectIndex).
        if(objects.size() == 0) {
            return true;
        }
        // Formats the on-screen position fields with two decimals in the device's default locale.
        DecimalFormat df = new DecimalFormat("#.00");
        // Masking removes the pointer index bits, so the down and up events of a second finger
        // match ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:

                // track how many fingers are on the screen
                fingerCount++;

                // if this is the first finger, record X / Y
                if(fingerCount == 1) {
                    firstFingerX = event.getX(0);
                    firstFingerY = event.getY(0);
                    firstFingerPressTime = Calendar.getInstance().getTimeInMillis();
                }

                // if this is the second finger record other finger X / Y and calculate the distance
                if(fingerCount == 2) {
                    secondFingerX = event.getX(1);
                    secondFingerY = event.getY(1);
                    // The finger spread at the second finger's press is the baseline for the zoom
                    // and resize ratios.
                    fingerDistance = getFingerDistance(event, 0, 1);

                    // calculate rotation angle
                    deltaX = event.getX(0) - event.getX(1);
                    deltaY = event.getY(1) - event.getY(0);
                    // atan2 is given the X difference first, so the angle is measured from the
                    // vertical. Only the difference between two such angles is used, so the
                    // reference direction cancels out.
                    radians = Math.atan2(deltaX, deltaY);
                    // The part's rotation is stored in radians, and the rotate gesture subtracts
                    // the finger turn from this value.
                    oldObjectRotation = objects.get(objectIndex).rotation;
                }

                // set the starting view position
                oldStartX = startX;
                // The snapshots are taken on every down event, including a second finger's, so
                // later gestures measure from the state at that moment.
                oldStartY = startY;

                // set the display zoom
                if(viewSizerType == VIEW_VIEWSIZER) {
                    oldViewSizer = viewSizer;
                }

                // Record object sizer distance
                if(viewSizerType == VIEW_OBJECTSIZER) {
                    oldObjectSizer = objects.get(objectIndex).size;
                }

                // Record rotator angle
                if(viewSizerType == VIEW_ROTATOR) {
                    oldObjectRotator = objectRotator;
                }

                break;


            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                fingerCount--;

                // if the second finger was lifted, set secondFingerX/Y to -1
                if(fingerCount < 2) {
                    secondFingerX = -1;
                    secondFingerY = -1;
                }

                // if last finger was lifted, set firstFingerX/Y to -1s
                if(fingerCount < 1) {
                    // When the last finger lifts, part edits get one more rebuild, a short press
                    // selects a part, and the layout file is rewritten.
                    firstFingerX = -1;
                    firstFingerY = -1;

                    // recreate paths when finished scaling or moving an object
                    if (viewSizerType != VIEW_VIEWSIZER) {
                        // Rebuilds once more so the paths reflect the part's final placement, size
                        // or rotation.
                        buildPaths();
                    }


                    // calculate how long finger was pressed to determine if this was a tap
                    if (Calendar.getInstance().getTimeInMillis() - firstFingerPressTime < MAX_CLICK_DURATION) {

                        // if it was a tap set firstTimeCheckingScreenObjects to true
                        firstTimeCheckingScreenObjects = true;

                        // convert X/Y finger position back to use with "mm" values
                        double screenConvertedX = (event.getX(0) - startX) / viewSizer;
                        // Inverts the drawing transform: model x = (screenX - startX) / viewSizer
                        // and model y = (screenHeight - screenY - startY) / viewSizer. For
                        // example, startX 100, startY 200, viewSizer 2 and screenHeight 1000 turn
                        // a tap at (300, 600) into the point (100, 100).
                        double screenConvertedY = (screenHeight - event.getY(0) - startY) / viewSizer;

                        // Cycle through each objects rectangle to determine how many objects this point is inside of
                        // map objectIndex to object that has minimum average of distances between its rectangle corners
                        for (int i = 0; i < objects.size(); i++) {
                            // When the tap falls inside several part boxes, it picks the part
                            // whose four corners are on average closest to the tap, so a small
                            // part inside a bigger box usually wins. A tap outside every box
                            // leaves objectIndex unchanged.
                            if (screenConvertedX > objects.get(i).minX &&
                                    screenConvertedX < objects.get(i).maxX &&
                                    screenConvertedY > objects.get(i).minY &&
                                    screenConvertedY < objects.get(i).maxY) {
                                double distanceFromSelectedToObjects = 0d;
                                distanceFromSelectedToObjects += Math.abs(Math.hypot(screenConvertedX - objects.get(i).minX, screenConvertedY - objects.get(i).minY));
                                distanceFromSelectedToObjects += Math.abs(Math.hypot(screenConvertedX - objects.get(i).maxX, screenConvertedY - objects.get(i).minY));
                                distanceFromSelectedToObjects += Math.abs(Math.hypot(screenConvertedX - objects.get(i).maxX, screenConvertedY - objects.get(i).maxY));
                                distanceFromSelectedToObjects += Math.abs(Math.hypot(screenConvertedX - objects.get(i).minX, screenConvertedY - objects.get(i).maxY));
                                // Mean of the four corner distances. A smaller value means the tap
                                // is nearer the middle of a smaller box.
                                distanceFromSelectedToObjects = distanceFromSelectedToObjects / 4f;

                                // if this is the first time checking for objects at this point
                                // set the index to this object and set distance to distance for that object
                                // if this is not the first time checking for objects at this point
                                // check to see if this object is closer to selected point than previously found object
                                if (firstTimeCheckingScreenObjects) {
                                    firstTimeCheckingScreenObjects = false;
                                    objectIndex = i;
                                    oldDistance = distanceFromSelectedToObjects;
                                } else {
                                    if (distanceFromSelectedToObjects < oldDistance) {
                                        objectIndex = i;
                                        oldDistance = distanceFromSelectedToObjects;
                                    }
                                }
                                Log.e(TAG, "Objects = " + objects.size());
                                Log.e(TAG, "Index = " + objectIndex);
                            }
                        }
                        // Rebuilds so the border moves to the newly selected part, then lets
                        // MainActivity refresh its part fields.
                        buildPaths();

                        MainActivity.updateObject();
                    }

                    // Runs on every last-finger lift, whether or not it was a tap.
                    updateLayoutFile();
                }

                // here we should limit the object rotation angle
                if (objectRotation > 360) objectRotation = objectRotation - 360;
                // Keeps objectRotation between -360 and 360 by one step each way. The per-part
                // rotation used for drawing is wrapped separately in setRotation.
                if (objectRotation < -360) objectRotation = objectRotation + 360;

                break;
            case MotionEvent.ACTION_MOVE:

                if(fingerCount == 1) {

                    if(viewSizerType != VIEW_VIEWSIZER) {
                        // Any one-finger move outside view mode counts as a design change and
                        // drops the offset path, which was computed for the old geometry.
                        designModified = true;
                        disableOffsets();
                    }

                    // dragging the view with one finger at the first viewSizer step will drag the view
                    // but will zoom with 2 fingers in all steps
                    if (viewSizerType == VIEW_VIEWSIZER) {
                        // The origin follows the finger. X moves by the finger's horizontal
                        // change, and Y adds the upward change because startY is measured up from
                        // the bottom. For example, dragging 50 pixels right and 30 up from startX
                        // 100 and startY 200 gives 150 and 230.
                        double deltaX = firstFingerX - event.getX(0);
                        double deltaY = firstFingerY - event.getY(0);
                        startX = oldStartX + deltaX * -1f;
                        startY = oldStartY + deltaY;
                    }

                    // grab and drag the object to move it with one finger at the object viewSizer step!
                    if (viewSizerType == VIEW_POINTER) {
                        // Moves the part by the finger's change since the last move event, divided
                        // by viewSizer, then makes the current position the new reference so the
                        // next event adds only its own step. Model Y subtracts startY, so the Y
                        // text shows startY negated.
                        objects.get(objectIndex).startX += (firstFingerX - event.getX(0)) / viewSizer * -1f;
                        objects.get(objectIndex).startY -= (firstFingerY - event.getY(0)) / viewSizer;

                        firstFingerX = event.getX(0);
                        firstFingerY = event.getY(0);

                        if(MainActivity.measurementsAreInMM) {
                            MainActivity.textObjectX.setText(df.format(objects.get(objectIndex).startX));
                            MainActivity.textObjectY.setText(df.format(objects.get(objectIndex).startY * -1f));
                        } else {
                            MainActivity.textObjectX.setText(df.format(objects.get(objectIndex).startX / MM_PER_INCH));
                            MainActivity.textObjectY.setText(df.format(objects.get(objectIndex).startY / -MM_PER_INCH));
                        }
                    }
                    buildPaths();
                }

                if(fingerCount == 2) {

                    if(viewSizerType != VIEW_VIEWSIZER) {
                        designModified = true;
                        disableOffsets();
                    }

                    // if in the first viewSizer step we adjust the zoom when using 2 fingers
                    if (viewSizerType == VIEW_VIEWSIZER) {
                        // Zooms by the ratio of the current finger spread to the spread at touch
                        // down. For example, oldViewSizer 1.5 with a spread of 200 pixels at start
                        // and 300 now gives 2.25.
                        viewSizer = oldViewSizer * (getFingerDistance(event, 0, 1) / fingerDistance);
                    }

                    // in the Object viewSizer step we adjust the object size when using 2 fingers
                    if (viewSizerType == VIEW_OBJECTSIZER) {
                        // Resizes the part by the same spread ratio, starting from the part's size
                        // at touch down.
                        objects.get(objectIndex).size = oldObjectSizer * (getFingerDistance(event, 0, 1) / fingerDistance);
                    }

                    // in the rotation step we rotate the object when using 2 fingers
                    if (viewSizerType == VIEW_ROTATOR) {

                        deltaX = event.getX(0) - event.getX(1);
                        deltaY = event.getY(1) - event.getY(0);
                        newRadians = Math.atan2(deltaX, deltaY);

                        // Subtracts the finger turn from the part's rotation at touch down and
                        // passes the result in degrees. For example, a starting rotation of 0 and
                        // a turn of 0.5 radians give -28.65 degrees, which setRotation wraps to
                        // 331.35.
                        setRotation(Math.toDegrees(oldObjectRotation - (newRadians - radians)));

                    }

                    // In every mode, two fingers also pan the view by the average movement of both
                    // fingers from their press positions.
                    double deltaStartX = ((firstFingerX - event.getX(0)) + (secondFingerX - event.getX(1))) / 2f;
                    double deltaStartY = ((firstFingerY - event.getY(0)) + (secondFingerY - event.getY(1))) / 2f;

                    startX = oldStartX + (deltaStartX * -1f);
                    startY = oldStartY + deltaStartY;

                    if (resizeButtonNotShowing) {
                        resizeButtonNotShowing = false;

                    }
                    buildPaths();
                }

                break;

        }

        // Returning true for every event, even ignored ones, keeps this view receiving the rest of
        // the gesture.
        return true;

    }

    // distance between two pointers of the event
    public double getFingerDistance(MotionEvent event, int finger1index, int finger2index) {
        // Returns 0 when the event holds a single pointer. Otherwise it returns the Euclidean
        // pixel distance, narrowed to float before it is returned as a double.
        if(event.getPointerCount() > 1) {
            double x = (event.getX(finger1index) - event.getX(finger2index));
            double y = (event.getY(finger1index) - event.getY(finger2index));
            return (float) Math.sqrt(x * x + y * y);
        } else {
            return 0;
        }
    }

    /**
     * Smallest average corner distance found so far during a tap's part search in onTouchEvent.
     */
    double oldDistance;

    /**
     * Recomputes everything derived from the parts and the view, in an order each step relies on.
     * convertObjectsToMovements fills movementsModified, createGCode builds movementsFinal from it
     * or from movementsOffset, and drawMovements resets the border paths that drawBorder then
     * appends to. drawOffset replaces the rapid and ignition paths with the offset ones, and
     * drawHighlight indexes movementsFinal. A call made while the drawing flag is set returns at
     * once.
     */
    public void buildPaths() {

        if(drawing) {
            Log.e(TAG, "buildPaths() = exit from drawing = true");
            return;
        }
        drawing = true;

        convertObjectsToMovements();
        createGCode();
        drawGraph();
        drawMovements();
        if(showOffset) {
            drawOffset();
        }
        if(objects.size() > 0) {
            drawBorder();
        }
        drawHighlight();

        // Cleared here so that later gestures can set it again after changing a part.
        designModified = false;

        drawing = false;

        update();
    }

    // runs the offset script in the WebView, the result arrives in MovementCallback
    public void generateOffsetMovements(ArrayList<Movement> sourceMovements, ArrayList<Movement> offsetMovements, float cutOffsetLeft, float cutOffsetRight, boolean optimizePierces, boolean topLeft) {

        // Builds a call such as processGcode(`movement lines`, 0.8, 0.8, true, false), with one
        // movement's text per line inside a JavaScript template literal and the numbers and flags
        // in Java's text form. Nothing is returned here; MovementCallback later fills
        // offsetMovements, sets showOffset and rebuilds. An empty source list sends nothing, so no
        // callback follows.
        if (sourceMovements.isEmpty())
            return;

        String statement = "processGcode(`";
        for (Movement move: sourceMovements) {
            statement = statement.concat(move.toString()).concat("\n");
        }
        statement = statement.concat("`, ");
        statement = statement.concat(Float.toString(cutOffsetLeft)).concat(", ");
        statement = statement.concat(Float.toString(cutOffsetRight)).concat(", ");
        statement = statement.concat(Boolean.toString(optimizePierces)).concat(", ");
        statement = statement.concat(Boolean.toString(topLeft)).concat(")");
        Log.d(TAG, statement);
        webView.evaluateJavascript(statement, new MovementCallback(this, offsetMovements));

    }

    /**
     * Sends the movement text to the page's discoverParts function in the same way.
     * PartDiscoveryCallback handles the JSON result and replaces the cut paths of whichever part
     * is selected when the result arrives.
     */
    public void discoverParts(ArrayList<Movement> sourceMovements) {

        if (sourceMovements.isEmpty())
            return;

        String statement = "discoverParts(`";
        for (Movement move: sourceMovements) {
            statement = statement.concat(move.toString()).concat("\n");
        }
        statement = statement.concat("`)");
        Log.d(TAG, statement);
        webView.evaluateJavascript(statement, new PartDiscoveryCallback(this));

    }

    /**
     * Sets the zoom and remembers it as the value reCenter returns to. setStartX and setStartY do
     * the same for the origin.
     */
    public void setViewSizer(double varSizer) {
        viewSizer = varSizer;
        defaultviewSizer = varSizer;
        Log.e(TAG, "View sizer = " + viewSizer);
    }

    public void setStartX(double varStartX) {
        startX = varStartX;
        defaultStartX = varStartX;
    }

    public void setStartY(double varStartY) {
        startY = varStartY;
        defaultStartY = varStartY;
    }

    // Force re-draw when variables are changed
    public void update() {
        // Skipped while buildPaths is running so the view is not redrawn from half-built paths;
        // buildPaths calls it again after clearing the flag.
        if(!drawing) {
            invalidate();
        }
    }

    // this resets location / size
    public void reCenter() {
        // Restores the values last given to the setters, then rebuilds every path at that
        // position.
        startX = defaultStartX;
        startY = defaultStartY;
        viewSizer = defaultviewSizer;
        buildPaths();
    }

    public void setSizerType(int sType) {
        viewSizerType = sType;
    }

    // Reset
    public void reset() {

        // Clears the raw and transformed movement lists and the highlight. The parts, the bounds
        // and movementsFinal are left as they are.
        oldObjectSizer = 1d;
        objectRotation = 0;

        // reset values for each GCode activity
        // by clearing the arrays
        movements.clear();
        movementsModified.clear();

        movementNumber = -1;

    }

    // Reset
    public void resetObjects() {

        // Empties the part list and returns the grid settings to a single cell. gridTotal becomes
        // 1 here, unlike its initial 100. objectIndex keeps its old value, so a part has to be
        // added before anything reads objects.get(objectIndex).
        minX = 0;
        minY = 0;
        maxX = 0;
        maxY = 0;

        // Clear all of the objects
        objects.clear();

        grid = false;
        gridUp = 1;
        gridRight = 1;
        spacingUp = 10;
        spacingRight = 10;
        gridTotal = 1;
        gridNumber = 0;
        Log.e(TAG, "Objects Reset");
    }

    // Reset object size
    public void resetObjectSizer() {
        // Acts on the selected part, so objectIndex must be a valid index. resetRotation below has
        // the same requirement.
        objects.get(objectIndex).size = 1;
        buildPaths();
    }

    // Reset object rotation
    public void resetRotation() {
        objects.get(objectIndex).rotation = 0;
        buildPaths();
    }

    // duplicate object
    public void duplicateObject() {
        // newObject appends a part at its usual place and selects it. This method then copies the
        // source's dimensions, size and rotation and puts the copy 30 mm to the right of the
        // source instead. It adds a new Movement built from each source movement, so the two parts
        // keep separate lists.
        int sourceIndex = objectIndex;
        newObject(objects.get(sourceIndex).file);
        objects.get(objectIndex).width = objects.get(sourceIndex).width;
        objects.get(objectIndex).height = objects.get(sourceIndex).height;
        objects.get(objectIndex).startX = objects.get(sourceIndex).startX + 30;
        objects.get(objectIndex).startY = objects.get(sourceIndex).startY;
        objects.get(objectIndex).size = objects.get(sourceIndex).size;
        objects.get(objectIndex).rotation = objects.get(sourceIndex).rotation;
        for(int movementIndex = 0; movementIndex < objects.get(sourceIndex).movements.size(); movementIndex++) {
            objects.get(objectIndex).movements.add(new Movement(objects.get(sourceIndex).movements.get(movementIndex)));

        }
        buildPaths();
    }

    /**
     * Appends a part with size 1 and no rotation, selects it and returns it. The part goes 12 mm
     * to the right of the previous last part on the same Y, or at the origin if it is the first.
     * For example, a last part at startX 40 with width 100 puts the new one at 152. The name uses
     * the count before adding, so the first part is object 0.
     */
    public Object newObject(String file) {
        Object tempObject = new Object();
        tempObject.file = file;
        tempObject.name = "object " + objects.size();
        if(objects.size() == 0) {
            tempObject.startX = 0d;
            tempObject.startY = 0d;

        } else {
            Log.e(TAG, "Start X = " + objects.get(objects.size() - 1).startX);
            Log.e(TAG, "Width = " + objects.get(objects.size() - 1).width);
            tempObject.startX = objects.get(objects.size() - 1).startX + objects.get(objects.size() - 1).width + 12d;
            tempObject.startY = objects.get(objects.size() - 1).startY;
        }
        tempObject.size = 1d;
        tempObject.rotation = 0d;
        objects.add(tempObject);
        objectIndex = objects.size() - 1;
        Log.e(TAG, "New Object created");
        Log.e(TAG, "Objects = " + objects.size());
        Log.e(TAG, "Index = " + objectIndex);
        return objects.get(objectIndex);
    }

    // writes each part's name, file, position, size and rotation, one part a line, tab separated
    private void updateLayoutFile() {

        // Opens layout.txt in app-private storage in private mode, which replaces the previous
        // content, so each call writes out the current part list in full. A write error is only
        // logged.
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(myContext.openFileOutput("layout.txt", Context.MODE_PRIVATE));
            for (Object object : objects) {
                outputStreamWriter.write(object.name + "\t" + object.file + "\t" + object.startX + "\t" + object.startY + "\t" + object.size + "\t" + object.rotation + "\n");
            }
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public void saveObjectMotions(int object) {

        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(myContext.openFileOutput("object" + object + ".gfc", Context.MODE_PRIVATE));

            for (int movementIndex = 0; movementIndex < objects.get(object).movements.size(); movementIndex++) {
                // The fields are tab separated, one movement a line.
                outputStreamWriter.write(objects.get(object).movements.get(movementIndex).ASCIIStringFromSerial + "\t");
                outputStreamWriter.write(objects.get(object).movements.get(movementIndex).gMode + "\t");
                outputStreamWriter.write(objects.get(object).movements.get(movementIndex).getX() + "\t");
                outputStreamWriter.write(objects.get(object).movements.get(movementIndex).getY() + "\t");
                outputStreamWriter.write(objects.get(object).movements.get(movementIndex).getZ() + "\t");
                outputStreamWriter.write(objects.get(object).movements.get(movementIndex).getI() + "\t");
                outputStreamWriter.write(objects.get(object).movements.get(movementIndex).getJ() + "\n");
            }

            outputStreamWriter.close();
            Log.e(TAG, "Object" + object + " Saved");

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        updateLayoutFile();

    }

    /**
     * Rounds to six decimal places, rounding half up on the exact binary value of the double. For
     * example, 1.23456789 becomes 1.234568.
     */
    public double rounded(double input) {

        BigDecimal bd = new BigDecimal(input);
        bd = bd.setScale(6, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();

    }

    /**
     * addAngle is in radians and is added to the selected part's stored rotation. The sum is
     * wrapped once into 0 to 360 degrees and stored back as radians. For example, 6.0 plus 0.5
     * radians is about 372.4 degrees and is stored as about 12.4 degrees. Offsets are dropped
     * because the geometry changed.
     */
    public void addRotation(double addAngle) {

        double testRotation = Math.toDegrees(objects.get(objectIndex).rotation + addAngle);
        if(testRotation > 360) testRotation -= 360;
        if(testRotation < 0) testRotation += 360;
        objects.get(objectIndex).rotation = Math.toRadians(testRotation);
        disableOffsets();
        buildPaths();
    }

    /**
     * Takes degrees, wraps them once into 0 to 360 and stores radians in the selected part. A
     * value below -360 or above 720 is still outside that range after the single wrap.
     */
    public void setRotation(double varRotation) {

        double testRotation = varRotation;
        if(testRotation > 360) testRotation -= 360;
        if(testRotation < 0) testRotation += 360;
        objects.get(objectIndex).rotation = Math.toRadians(testRotation);
        buildPaths();
    }

    // cycle through all objects movements and create list of movements that
    // will reflect startX/startY values and object sizers and rotation
    public void convertObjectsToMovements() {

        // While an offset is shown, movementsOffset is kept so the script's result survives the
        // rebuild. Otherwise it is refilled below as a plain copy of movementsModified.
        movementsModified.clear();

        if(!showOffset) {
            movementsOffset.clear();
        }

        for(int objectIndex=0; objectIndex<objects.size(); objectIndex++) {
            for (int movementIndex = 0; movementIndex < objects.get(objectIndex).movements.size(); movementIndex++) {
                Movement movement = objects.get(objectIndex).movements.get(movementIndex);
                double x = movement.getX();
                double y = movement.getY();
                double i = movement.getI();
                double j = movement.getJ();

                // The point is scaled first, then rotated about the scaled part's centre (width *
                // size / 2, height * size / 2). After that the unscaled half size and the part's
                // start are added, so the part scales and turns about its own centre. For example,
                // width 100, size 2, no rotation and startX 0 map x = 0 to -50 and x = 100 to 150,
                // doubling the part around x = 50.
                x *= objects.get(objectIndex).size;
                y *= objects.get(objectIndex).size;
                i *= objects.get(objectIndex).size;
                j *= objects.get(objectIndex).size;

                // rotate around the center of the scaled object
                double tempX = x;
                x = (x - objects.get(objectIndex).width * objects.get(objectIndex).size / 2d) * Math.cos(objects.get(objectIndex).rotation) - (y - objects.get(objectIndex).height * objects.get(objectIndex).size / 2d) * Math.sin(objects.get(objectIndex).rotation);

                y = (tempX - objects.get(objectIndex).width * objects.get(objectIndex).size / 2d) * Math.sin(objects.get(objectIndex).rotation) + (y - objects.get(objectIndex).height * objects.get(objectIndex).size  / 2d) * Math.cos(objects.get(objectIndex).rotation);

                double tempI = i;
                i = (i - objects.get(objectIndex).width * objects.get(objectIndex).size / 2d) * Math.cos(objects.get(objectIndex).rotation) - (j - objects.get(objectIndex).height * objects.get(objectIndex).size / 2d) * Math.sin(objects.get(objectIndex).rotation);

                j = (tempI - objects.get(objectIndex).width * objects.get(objectIndex).size / 2d) * Math.sin(objects.get(objectIndex).rotation) + (j - objects.get(objectIndex).height * objects.get(objectIndex).size  / 2d) * Math.cos(objects.get(objectIndex).rotation);


                x = (objects.get(objectIndex).width / 2d + x + objects.get(objectIndex).startX);
                // startY is subtracted, so a larger startY places the part lower.
                y = (objects.get(objectIndex).height / 2d + y) - objects.get(objectIndex).startY;
                i = (objects.get(objectIndex).width / 2d + i + objects.get(objectIndex).startX);
                j = (objects.get(objectIndex).height / 2d + j) - objects.get(objectIndex).startY;

                // add the first X and Y info so we have a starting point
                if (movementIndex == 0) {

                    // Each part's list starts with a rapid move to its first transformed point, so
                    // its path begins there rather than continuing from the previous part's last
                    // point.
                    Movement movementTemp1 = new Movement();
                    movementTemp1.gMode = 0;
                    movementTemp1.setX(x);
                    movementTemp1.setY(y);
                    movementTemp1.ASCIIStringFromSerial = "G00 X" + x + " Y" + y;
                    movementsModified.add(movementTemp1);

                }

                double centerX = i - x;
                double centerY = j - y;


                // Built from the source movement, then given the transformed coordinates.
                Movement movementModified = new Movement(movement);
                movementModified.inside = movement.inside;
                movementModified.setX(x);
                movementModified.setY(y);
                movementModified.setI(i);
                movementModified.setJ(j);
                movementsModified.add(new Movement(movementModified));

                // Links each entry to the one before it in this list, across part boundaries too,
                // so each entry can reach the previous point.
                int lastIndex = movementsModified.size() - 1;
                if(lastIndex > 0) {
                    movementsModified.get(lastIndex).lastMovement = movementsModified.get(lastIndex - 1);
                }

                if(!showOffset) {
                    movementsOffset.add(new Movement(movementModified));
                    lastIndex = movementsOffset.size() - 1;
                    if(lastIndex > 0) {
                        movementsOffset.get(lastIndex).lastMovement = movementsOffset.get(lastIndex - 1);
                    }
                }
                movementsModified.get(movementsModified.size() - 1).inside = movementModified.inside;

                // The bounds restart at each part's first movement, so the box stored on the part
                // covers only its own points. While the first part is processed, the overall box
                // copies them on every movement; later parts widen it only after their own loop.
                // Only end points count, so an arc that bulges past its ends is not included.
                if (movementIndex == 0 ) {
                    minX = x;
                    maxX = x;
                    minY = y;
                    maxY = y;
                }

                if (objectIndex == 0) {
                    bigMinX = minX;
                    bigMaxX = maxX;
                    bigMinY = minY;
                    bigMaxY = maxY;
                }

                if (x > maxX) {
                    maxX = x;
                }
                if (x < minX) {
                    minX = x;
                }
                if (y > maxY) {
                    maxY = y;
                }
                if (y < minY) {
                    minY = y;
                }

            }
            objects.get(objectIndex).minX = minX;
            objects.get(objectIndex).maxX = maxX;
            objects.get(objectIndex).minY = minY;
            objects.get(objectIndex).maxY = maxY;

            if(minX < bigMinX) {
                bigMinX = minX;
            }
            if(maxX > bigMaxX) {
                bigMaxX = maxX;
            }
            if(minY < bigMinY) {
                bigMinY = minY;
            }
            if(maxY > bigMaxY) {
                bigMaxY = maxY;
            }

        }
        // The whole design's size in millimetres. The grid cells and the width and height text are
        // built from it.
        totalWidth = bigMaxX - bigMinX;
        totalHeight = bigMaxY - bigMinY;


        // Posted through the handler rather than set directly. In grid mode the text shows the
        // size of the whole grid; for example, a design 100 wide with spacing 10 and three columns
        // gives (100 + 10) * 3 - 10 = 320.
        handler.post(new Runnable() {
            @Override
            public void run() {

                DecimalFormat df = new DecimalFormat("#.00");
                if(grid) {
                    if (MainActivity.measurementsAreInMM) {
                        MainActivity.widthText.setText(df.format((totalWidth + spacingRight) * gridRight - spacingRight));
                        MainActivity.heightText.setText(df.format(((totalHeight + spacingUp) * gridUp - spacingUp)));
                    } else {
                        MainActivity.widthText.setText(df.format(((totalWidth + spacingRight) * gridRight - spacingRight) / MM_PER_INCH));
                        MainActivity.heightText.setText(df.format(((totalHeight + spacingUp) * gridUp - spacingUp) / MM_PER_INCH));
                    }
                } else {
                    if (MainActivity.measurementsAreInMM) {
                        MainActivity.widthText.setText(df.format(totalWidth));
                        MainActivity.heightText.setText(df.format(totalHeight));
                    } else {
                        MainActivity.widthText.setText(df.format(totalWidth / MM_PER_INCH));
                        MainActivity.heightText.setText(df.format(totalHeight / MM_PER_INCH));
                    }
                }
            }
        });

    }

    /**
     * Builds the background grid and the origin crosshairs in screen pixels. Lines run outward
     * from the origin in both directions, every 10 mm, or every 25.4 mm in inch mode, until they
     * leave the screen. Each line position is recomputed from the line count rather than added up,
     * so rounding errors do not build up. For example, startX 100 and viewSizer 2 in millimetres
     * give vertical lines at 100, 120, 140 and so on to the right, and at 80 and 60 down to 0 to
     * the left.
     */
    public void drawGraph() {

        try
        {

        pathGrid.reset();
        pathCrosshairs.reset();

        float start = (float)startX;
        float end = (float) (screenHeight);
        int lineDivCounter = 0;

        // Vertical lines right of the origin
        for (float i = start; i <= screenWidth; ) {
            pathGrid.moveTo(i, end);
            pathGrid.lineTo(i, 0);
            lineDivCounter++;
            if (MainActivity.measurementsAreInMM) {
                i = (float) (lineDivCounter * 10 * viewSizer + startX);
            } else {
                i = (float) (lineDivCounter * MM_PER_INCH * viewSizer + startX);
            }
        }

        // Vertical lines left of the origin
        lineDivCounter = 0;
        for (float i = start; i >= 0; ) {
            pathGrid.moveTo(i, end);
            pathGrid.lineTo(i, 0);
            lineDivCounter++;
            if (MainActivity.measurementsAreInMM) {
                i = (float) (startX - lineDivCounter * 10 * viewSizer);
            } else {
                i = (float) (startX - lineDivCounter * MM_PER_INCH * viewSizer);
            }
        }

        // Horizontal lines below the origin
        start = (float) (screenHeight - startY);
        // From here on, start holds the screen Y of the model origin, so rows below it have larger
        // screen Y values.
        lineDivCounter = 0;
        for (float i = start; i <= screenHeight; ) {
            pathGrid.moveTo((float) screenWidth, i);
            pathGrid.lineTo(0, i);
            lineDivCounter++;
            if (MainActivity.measurementsAreInMM) {
                i = (float) (lineDivCounter * 10 * viewSizer + (screenHeight - startY));
            } else {
                i = (float) (lineDivCounter * MM_PER_INCH * viewSizer + (screenHeight - startY));
            }
        }

        // Horizontal lines above the origin
        lineDivCounter = 0;
        for (float i = start; i >= 0; ) {
            pathGrid.moveTo((float) screenWidth, i);
            pathGrid.lineTo(0, i);
            lineDivCounter++;
            if (MainActivity.measurementsAreInMM) {
                i = (float) (screenHeight - startY - lineDivCounter * 10 * viewSizer);
            } else {
                i = (float) (screenHeight - startY - lineDivCounter * MM_PER_INCH * viewSizer);
            }
        }


        // Crosshairs next
        pathCrosshairs.moveTo((float)startX, 0);
        pathCrosshairs.lineTo((float)startX, (float) (screenHeight));
        pathCrosshairs.moveTo(0, (float) (screenHeight - startY));
        pathCrosshairs.lineTo((float) screenWidth, (float) (screenHeight - startY));

        } catch (Exception e) {
        // Any exception is logged, and the grid is left as far as it got.
        Log.e(TAG, "Crash avoided on drawGraph()");
        }

    }

    /**
     * Draws movementsModified, without any offset, into separate paths by kind: rapid moves,
     * ignition circles at each change to a negative Z, and cut lines and arcs split by the inside
     * flag. Each model point goes to screen (x * viewSizer + startX, screenHeight - startY - y *
     * viewSizer). For example, x 10 and y 5 with viewSizer 2, startX 100, startY 50 and
     * screenHeight 1000 land at (120, 940). It also resets the border paths, so drawBorder has to
     * run after it.
     */
    public void drawMovements() {

        try {

        double x = startX;
        double y = (screenHeight - startY);
        pathGo.reset();
        pathGo.moveTo((float) x, (float) y);
        pathLinear.reset();
        pathLinear.moveTo((float) x, (float) y);
        pathArc.reset();
        pathArc.moveTo((float) x, (float) y);
        pathInside.reset();
        pathInside.moveTo((float) x, (float) y);
        pathOutSide.reset();
        pathOutSide.moveTo((float) x, (float) y);
        pathIgnite.reset();
        pathBorder.reset();
        pathBigBorder.reset();
        pathPlasma.reset();

        // The torch marker is a filled circle of radius 7 * viewSizer at the model point (plasmaX,
        // plasmaY).
        double plasmaScreenX = plasmaX * viewSizer + startX;
        double plasmaScreenY = plasmaY * viewSizer * -1f + screenHeight - startY;
        pathPlasma.addCircle((float) plasmaScreenX, (float) plasmaScreenY, (float)(7 * viewSizer), Path.Direction.CW);

        // lastMovementX and lastMovementY hold the previous point in screen pixels, which each arc
        // needs for its start angle and radius.
        double lastMovementX = 0;
        double lastMovementY = 0;
        double lastStepsZ = 0;

        int igniteCount = 0;

        for (int procedureIndex = 0; procedureIndex < movementsModified.size(); procedureIndex++) {

            Movement currentMovement = movementsModified.get(procedureIndex);

            double movementX = currentMovement.getX() * viewSizer + startX;
            double movementY = currentMovement.getY() * viewSizer * -1f + screenHeight - startY;
            float centerX = (float) currentMovement.getI();
            float centerY = (float) currentMovement.getJ();
            centerX = (float) (centerX * viewSizer + startX);
            centerY = (float) (centerY * viewSizer * -1f + screenHeight - startY);

            if (currentMovement.gMode == 0) {

                pathGo.lineTo((float) movementX, (float) movementY);

            } else if (currentMovement.gMode == 1) {

                // lastStepsZ starts at 0, so the first non-zero Z counts as a change.
                if (currentMovement.getZ() != lastStepsZ) {
                    lastStepsZ = currentMovement.getZ();
                    // torch going down marks a pierce point
                    if (currentMovement.getZ() < 0) {
                        pathIgnite.addCircle((float) movementX, (float) movementY, (float) (5 * viewSizer), Path.Direction.CW);
                        // With a test cut active, the first seven pierce points become the
                        // positions where onDraw writes the labels 1 to 7. Later pierces get no
                        // label.
                        if(MainActivity.testCut != MainActivity.TC_NONE) {
                            igniteCount++;
                            if (igniteCount == 1) {
                                tcValueX1 = (float) movementX;
                                tcValueY1 = (float) movementY;
                            }
                            if (igniteCount == 2) {
                                tcValueX2 = (float) movementX;
                                tcValueY2 = (float) movementY;
                            }
                            if (igniteCount == 3) {
                                tcValueX3 = (float) movementX;
                                tcValueY3 = (float) movementY;
                            }
                            if (igniteCount == 4) {
                                tcValueX4 = (float) movementX;
                                tcValueY4 = (float) movementY;
                            }
                            if (igniteCount == 5) {
                                tcValueX5 = (float) movementX;
                                tcValueY5 = (float) movementY;
                            }
                            if (igniteCount == 6) {
                                tcValueX6 = (float) movementX;
                                tcValueY6 = (float) movementY;
                            }
                            if (igniteCount == 7) {
                                tcValueX7 = (float) movementX;
                                tcValueY7 = (float) movementY;
                            }
                        }
                    }
                }

                // Inside paths use the red paint and outside paths the green one.
                if (currentMovement.inside) {
                    pathInside.lineTo((float) movementX, (float) movementY);
                } else {
                    pathOutSide.lineTo((float) movementX, (float) movementY);
                }

            } else if (currentMovement.gMode == 2 || currentMovement.gMode == 3) {

                // The radius is the distance from the previous screen point to the screen centre,
                // so the arc starts exactly at that point. The end point only sets the end angle.
                float radius = (float) Math.sqrt((lastMovementX - centerX) * (lastMovementX - centerX) + (lastMovementY - centerY) * (lastMovementY - centerY));

                RectF oval = new RectF();
                oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

                // atan2 gives angles from -180 to 180 degrees in screen coordinates with Y
                // pointing down, which matches the angles addArc uses. Negative angles get 360
                // added, so -90 becomes 270.
                float angleDegrees1 = (float) Math.toDegrees(Math.atan2((lastMovementY - centerY), (lastMovementX - centerX)));
                if (angleDegrees1 > 360) angleDegrees1 = angleDegrees1 - 360;
                if(angleDegrees1 < 0) angleDegrees1 = angleDegrees1 + 360;

                float angleDegrees2 = (float) Math.toDegrees(Math.atan2((movementY - centerY), (movementX - centerX)));
                if (angleDegrees2 > 360) angleDegrees2 = angleDegrees2 - 360;
                if(angleDegrees2 < 0) angleDegrees2 = angleDegrees2 + 360;

                // G02 gives a positive (clockwise on screen) sweep and G03 a negative one.
                // Example: 350 to 10 gives +20 for G02, and 10 to 350 gives -20 for G03. When the
                // two angles are equal the sweep is a full circle.
                float angleFinal = 0;
                if(currentMovement.gMode == 2) {
                    if (angleDegrees2 > angleDegrees1) angleFinal = angleDegrees2 - angleDegrees1;
                    if (angleDegrees2 <= angleDegrees1) angleFinal = 360 - angleDegrees1 + angleDegrees2;
                } else {
                    if (angleDegrees1 > angleDegrees2) angleFinal = (angleDegrees1 - angleDegrees2) * -1;
                    if (angleDegrees1 <= angleDegrees2) angleFinal = (360 - angleDegrees2 + angleDegrees1) * -1;
                }

                if (currentMovement.inside) {
                    pathInside.addArc(oval, angleDegrees1, angleFinal);
                } else {
                    pathOutSide.addArc(oval, angleDegrees1, angleFinal);
                }

            }

            // After each movement every path moves to the new point, so whichever path draws the
            // next segment starts from here.
            lastMovementX = movementX;
            lastMovementY = movementY;

            pathGo.moveTo((float) movementX, (float) movementY);
            pathLinear.moveTo((float) movementX, (float) movementY);
            pathArc.moveTo((float) movementX, (float) movementY);
            pathInside.moveTo((float) movementX, (float) movementY);
            pathOutSide.moveTo((float) movementX, (float) movementY);

        }


        } catch (Exception e) {
            Log.e(TAG, "Crash avoided on drawMovements()");
        }
    }

    /**
     * Draws movementsOffset into pathOffset the way drawMovements draws cuts, but without the
     * inside and outside split or the test-cut labels. It resets and refills pathGo and
     * pathIgnite. Because buildPaths calls it after drawMovements, the rapid moves and ignition
     * circles shown are then those of the offset path.
     */
    public void drawOffset() {

        try
        {

        double x = startX;
        double y = (screenHeight - startY);
        // The previous screen point starts at (0, 0). It is the arc start for any arc that comes
        // before a drawn point.
        double lastX = 0;
        double lastY = 0;
        pathOffset.reset();
        pathOffset.moveTo((float) x, (float) y);
        pathGo.reset();
        pathGo.moveTo((float) x, (float) y);
        pathIgnite.reset();

        double lastStepsZ = 0;

        for (int procedureIndex = 0; procedureIndex < movementsOffset.size(); procedureIndex++) {

            Movement offsetMovement = movementsOffset.get(procedureIndex);

            x = offsetMovement.getX() * viewSizer + startX;
            y = offsetMovement.getY() * viewSizer * -1f + screenHeight - startY;
            float centerX = (float) offsetMovement.getI();
            float centerY = (float) offsetMovement.getJ();
            centerX = (float) (centerX * viewSizer + startX);
            centerY = (float) (centerY * viewSizer * -1f + screenHeight - startY);

            if (offsetMovement.gMode == 0) {

                pathGo.lineTo((float) x, (float) y);

            } else if (offsetMovement.gMode == 1) {

                if (offsetMovement.getZ() != lastStepsZ) {
                    lastStepsZ = offsetMovement.getZ();
                    if (offsetMovement.getZ() < 0) {
                        pathIgnite.addCircle((float) x, (float) y, (float) (5 * viewSizer), Path.Direction.CW);
                    }
                }

                pathOffset.lineTo((float) x, (float) y);

            } else if (offsetMovement.gMode == 2 || offsetMovement.gMode == 3) {

                float radius = (float) Math.sqrt((lastX - centerX) * (lastX - centerX) + (lastY - centerY) * (lastY - centerY));

                RectF oval = new RectF();
                oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

                float angleDegrees1 = (float) Math.toDegrees(Math.atan2((lastY - centerY), (lastX - centerX)));
                if (angleDegrees1 > 360) angleDegrees1 = angleDegrees1 - 360;
                if(angleDegrees1 < 0) angleDegrees1 = angleDegrees1 + 360;

                float angleDegrees2 = (float) Math.toDegrees(Math.atan2((y - centerY), (x - centerX)));
                if (angleDegrees2 > 360) angleDegrees2 = angleDegrees2 - 360;
                if(angleDegrees2 < 0) angleDegrees2 = angleDegrees2 + 360;

                float angleFinal = 0;
                if(offsetMovement.gMode == 2) {
                    if (angleDegrees2 > angleDegrees1) angleFinal = angleDegrees2 - angleDegrees1;
                    if (angleDegrees2 <= angleDegrees1) angleFinal = 360 - angleDegrees1 + angleDegrees2;
                } else {
                    if (angleDegrees1 > angleDegrees2) angleFinal = (angleDegrees1 - angleDegrees2) * -1;
                    if (angleDegrees1 <= angleDegrees2) angleFinal = (360 - angleDegrees2 + angleDegrees1) * -1;
                }

                pathOffset.addArc(oval, angleDegrees1, angleFinal);

            }

            lastX = x;
            lastY = y;

            pathOffset.moveTo((float) x, (float) y);
            pathGo.moveTo((float) x, (float) y);

        }

        } catch (Exception e) {
            Log.e(TAG, "Crash avoided on drawOffsets");
        }

    }

    /**
     * Rebuilds the grid cells, then walks movementsFinal from the start up to movementNumber.
     * Every drawable step before that index goes into pathTrace, and the step itself goes into
     * pathHighlight, with pierces drawn as circles. Along the way it follows whether the torch is
     * on, and records whether it was on just before the highlighted step. With movementNumber at
     * -1 nothing is walked, and both paths hold only the start point.
     */
    public void drawHighlight() {

        try{

        drawGrid();

        double x = startX;
        double y = (screenHeight - startY);
        pathHighlight.reset();
        pathHighlight.moveTo((float) x, (float) y);
        pathTrace.reset();
        pathTrace.moveTo((float) x, (float) y);

        double lastX = 0;
        double lastY = 0;
        double lastStepsZ = 0;
        plasmaOnAtHighlight = false;
        boolean plasmaOn = false;
        lastHighlightX = 0;
        lastHighlightY = 0;

        // walk the final movements up to and including the highlighted one
        for (int procedureIndex = 0; procedureIndex < movementNumber + 1; procedureIndex++) {

            if(movementNumber == procedureIndex)
            {
                plasmaOnAtHighlight = plasmaOn;
            }

            // Indices include the control lines in movementsFinal, such as G21 and G90 at 0 and 1
            // and each inserted length line. movementNumber is therefore a movementsFinal index,
            // not a movementsModified one.
            Movement finalMovement = movementsFinal.get(procedureIndex);

            x = finalMovement.getX() * viewSizer + startX;
            y = finalMovement.getY() * viewSizer * -1f + screenHeight - startY;
            float centerX = (float) finalMovement.getI();
            float centerY = (float) finalMovement.getJ();
            centerX = (float) (centerX * viewSizer + startX);
            centerY = (float) (centerY * viewSizer * -1f + screenHeight - startY);

            // movements with style -1 are control lines and are not drawn
            int style = finalMovement.style;

            if (finalMovement.gMode == 0) {

                // A rapid move is drawn only when it is the highlighted step. Earlier rapids stay
                // out of the trace, but they still update the last highlight point.
                if (movementNumber == procedureIndex && style != -1) {
                    pathHighlight.lineTo((float) x, (float) y);
                }
                if (procedureIndex <= movementNumber && style != -1) {
                    lastHighlightX = finalMovement.getX();
                    lastHighlightY = finalMovement.getY();
                }

            } else if (finalMovement.gMode == 1) {

                // A change to a new non-zero Z switches the torch: negative turns it on and draws
                // a pierce circle, positive turns it off. This matches createGCode, which writes Z
                // lines only for non-zero values.
                if(finalMovement.getZ() != lastStepsZ && finalMovement.getZ() != 0) {
                    lastStepsZ = finalMovement.getZ();

                    if (finalMovement.getZ() < 0) {

                        plasmaOn = true;

                        if(movementNumber == procedureIndex && style != -1) {
                            pathHighlight.addCircle((float) x, (float) y, (float)(5 * viewSizer), Path.Direction.CW);
                        }
                        if (procedureIndex < movementNumber && style != -1) {
                            pathTrace.addCircle((float) x, (float) y, (float)(5 * viewSizer), Path.Direction.CW);
                        }

                    } else {
                        plasmaOn = false;
                    }

                } else {
                    if(movementNumber == procedureIndex && style != -1) {
                        pathHighlight.lineTo((float) x, (float) y);
                    }
                    if (procedureIndex < movementNumber && style != -1) {
                        pathTrace.lineTo((float) x, (float) y);
                    }
                    if (procedureIndex <= movementNumber && style != -1) {
                        lastHighlightX = finalMovement.getX();
                        lastHighlightY = finalMovement.getY();
                    }
                }

            } else if (finalMovement.gMode == 2 || finalMovement.gMode == 3) {

                float radius = (float) Math.sqrt((lastX - centerX) * (lastX - centerX) + (lastY - centerY) * (lastY - centerY));

                RectF oval = new RectF();
                oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

                float angleDegrees1 = (float) Math.toDegrees(Math.atan2((lastY - centerY), (lastX - centerX)));
                if (angleDegrees1 > 360) angleDegrees1 = angleDegrees1 - 360;
                if(angleDegrees1 < 0) angleDegrees1 = angleDegrees1 + 360;

                float angleDegrees2 = (float) Math.toDegrees(Math.atan2((y - centerY), (x - centerX)));
                if (angleDegrees2 > 360) angleDegrees2 = angleDegrees2 - 360;
                if(angleDegrees2 < 0) angleDegrees2 = angleDegrees2 + 360;

                float angleFinal = 0;
                if(finalMovement.gMode == 2) {
                    if (angleDegrees2 > angleDegrees1) angleFinal = angleDegrees2 - angleDegrees1;
                    if (angleDegrees2 <= angleDegrees1) angleFinal = 360 - angleDegrees1 + angleDegrees2;
                } else {
                    if (angleDegrees1 > angleDegrees2) angleFinal = (angleDegrees1 - angleDegrees2) * -1;
                    if (angleDegrees1 <= angleDegrees2) angleFinal = (360 - angleDegrees2 + angleDegrees1) * -1;
                }

                if(movementNumber == procedureIndex && style != -1) {
                    pathHighlight.addArc(oval, angleDegrees1, angleFinal);
                }
                if (procedureIndex < movementNumber && style != -1) {
                    pathTrace.addArc(oval, angleDegrees1, angleFinal);
                }
                if (procedureIndex <= movementNumber && style != -1) {
                    lastHighlightX = finalMovement.getX();
                    lastHighlightY = finalMovement.getY();
                }

            }

            lastX = x;
            lastY = y;

            // Control lines with style -1 do not move the pen, so the next drawn segment continues
            // from the last real point.
            if (style != -1) {
                pathTrace.moveTo((float) x, (float) y);
                pathHighlight.moveTo((float) x, (float) y);
            }
        }

        // When called from buildPaths, update() does nothing here because the drawing flag is
        // still set, and this method then clears the flag itself.
        update();
        drawing = false;

        } catch (Exception e) {
        // An exception, such as movementNumber past the end of movementsFinal, is logged and
        // leaves the two paths as far as they got.
        Log.e(TAG, "Crash avoided on drawHighlight()");
        e.printStackTrace();
        }
    }

    // Builds the grid copy rectangles: done, selected and still to cut
    void drawGrid() {
        // Cells are numbered from 1, left to right along the bottom row, then row by row upward.
        // Each cell is coloured by comparing its number with gridNumber: lower numbers are done,
        // the equal one is selected, higher ones are pending. For example, 3 columns, 2 rows and
        // gridNumber 4 give cells 1 to 3 done, cell 4 selected, and cells 5 and 6 pending.
        if(grid) {

            pathGridObjectsPending.reset();
            pathGridObjectsPending.moveTo((float) bigMinX, (float) bigMinY);

            pathGridObjectsDone.reset();
            pathGridObjectsDone.moveTo((float) bigMinX, (float) bigMinY);

            pathGridObjectsSelected.reset();
            pathGridObjectsSelected.moveTo((float) bigMinX, (float) bigMinY);

            double deltaX;
            double deltaY;

            int gridSpaceCounter = 0;

            for (int rowCounter = 0; rowCounter < gridUp; rowCounter++) {

                for (int rightCounter = 0; rightCounter < gridRight; rightCounter++) {
                    gridSpaceCounter++;
                    // break leaves only the column loop, but every later cell also exceeds
                    // gridTotal, so no more cells are drawn.
                    if(gridSpaceCounter > gridTotal) {
                        break;
                    }

                    // Y
                    deltaY = (screenHeight - startY) - bigMinY * viewSizer;
                    // deltaY is the screen Y of the cell's bottom edge: the design's bottom edge
                    // raised by one design height plus spacing per row. deltaX likewise moves
                    // right by one design width plus spacing per column. Each rectangle is then
                    // drawn upward and rightward from that corner.
                    deltaY = deltaY - totalHeight * rowCounter * viewSizer;
                    deltaY = deltaY - spacingUp * rowCounter * viewSizer;
                    // X
                    deltaX = startX;
                    deltaX = bigMinX * viewSizer + deltaX;
                    deltaX = deltaX + totalWidth * rightCounter * viewSizer;
                    deltaX = deltaX + spacingRight * rightCounter * viewSizer;

                    if (gridNumber < gridSpaceCounter) {
                        pathGridObjectsPending.moveTo((float) deltaX, (float) deltaY);
                        pathGridObjectsPending.lineTo((float) deltaX, (float) (deltaY - totalHeight * RenderView.viewSizer));
                        pathGridObjectsPending.lineTo((float) (totalWidth * RenderView.viewSizer + deltaX), (float) (deltaY - totalHeight * RenderView.viewSizer));
                        pathGridObjectsPending.lineTo((float) (totalWidth * RenderView.viewSizer + deltaX), (float) deltaY);
                        pathGridObjectsPending.close();
                    }
                    if (gridNumber == gridSpaceCounter) {
                        pathGridObjectsSelected.moveTo((float) deltaX, (float) deltaY);
                        pathGridObjectsSelected.lineTo((float) deltaX, (float) (deltaY - totalHeight * RenderView.viewSizer));
                        pathGridObjectsSelected.lineTo((float) (totalWidth * RenderView.viewSizer + deltaX), (float) (deltaY - totalHeight * RenderView.viewSizer));
                        pathGridObjectsSelected.lineTo((float) (totalWidth * RenderView.viewSizer + deltaX), (float) deltaY);
                        pathGridObjectsSelected.close();
                    }
                    if (gridNumber > gridSpaceCounter) {
                        pathGridObjectsDone.moveTo((float) deltaX, (float) deltaY);
                        pathGridObjectsDone.lineTo((float) deltaX, (float) (deltaY - totalHeight * RenderView.viewSizer));
                        pathGridObjectsDone.lineTo((float) (totalWidth * RenderView.viewSizer + deltaX), (float) (deltaY - totalHeight * RenderView.viewSizer));
                        pathGridObjectsDone.lineTo((float) (totalWidth * RenderView.viewSizer + deltaX), (float) deltaY);
                        pathGridObjectsDone.close();
                    }
                }

            }
        }

    }

    /**
     * Appends two rectangles in screen pixels: one around the selected part's box and one around
     * the whole design. It stores the screen values in the static minX to maxY fields, overwriting
     * the model bounds held there. It does not reset its own paths and relies on drawMovements
     * having done so first.
     */
    public void drawBorder() {

        if(objectIndex > -1) {
            minX = objects.get(objectIndex).minX * viewSizer + startX;
            minY = objects.get(objectIndex).minY * viewSizer * -1f + screenHeight - startY;
            maxX = objects.get(objectIndex).maxX * viewSizer + startX;
            maxY = objects.get(objectIndex).maxY * viewSizer * -1f + screenHeight - startY;
        } else {
            minX = bigMinX * viewSizer + startX;
            minY = bigMinY * viewSizer * -1f + screenHeight - startY;
            maxX = bigMaxX * viewSizer + startX;
            maxY = bigMaxY * viewSizer * -1f + screenHeight - startY;
        }
            pathBorder.moveTo((float) minX, (float) minY);
            pathBorder.lineTo((float) minX, (float) maxY);
            pathBorder.lineTo((float) maxX, (float) maxY);
            pathBorder.lineTo((float) maxX, (float) minY);
            pathBorder.lineTo((float) minX, (float) minY);


            minX = bigMinX * viewSizer + startX;
            minY = bigMinY * viewSizer * -1f + screenHeight - startY;
            maxX = bigMaxX * viewSizer + startX;
            maxY = bigMaxY * viewSizer * -1f + screenHeight - startY;

            pathBigBorder.moveTo((float) minX, (float) minY);
            pathBigBorder.lineTo((float) maxX, (float) minY);
            pathBigBorder.lineTo((float) maxX, (float) maxY);
            pathBigBorder.lineTo((float) minX, (float) maxY);
            pathBigBorder.lineTo((float) minX, (float) minY);

    }



    /**
     * Turns movementsModified, or movementsOffset while an offset is shown, into movementsFinal.
     * Each source entry becomes a new Movement whose text is the command to send, with no spaces
     * between words and six decimals. It also totals rapid length, cut length and pierces and
     * shows them in MainActivity's text views, which Android allows only on the UI thread. Each
     * entry's lastMovement points to the previous entry made in this loop, never to an inserted
     * control line.
     */
    public void createGCode() {

        ArrayList<Movement> sourceMovements;

        if (!showOffset) {
            sourceMovements = movementsModified;
        } else {
            sourceMovements = movementsOffset;
        }

        movementsFinal.clear();

        piercePointsTotal = 0;
        lengthOfCutsTotal = 0;
        lengthOfNonCutsTotal = 0;

        DecimalFormat df = new DecimalFormat("#.000000", DecimalFormatSymbols.getInstance(Locale.US)); // the machine reads a point
        DecimalFormat df2 = new DecimalFormat("#.00");

        double lastX = 0;
        double lastY = 0;
        double lastZ = 0;
        double pierceCircumference = 0;
        // Position in movementsFinal of the latest pierce line. When the torch lifts, the cut
        // length line is inserted there.
        int gotoPierceIndex = 0;

        Movement lastMovement = null;
        for (int movementIndex = 0; movementIndex < sourceMovements.size(); movementIndex++) {
            Movement newMovement = new Movement(sourceMovements.get(movementIndex));
            newMovement.lastMovement = lastMovement;
            lastMovement = newMovement;
            newMovement.style = 0;

            double x = sourceMovements.get(movementIndex).getX();
            double y = sourceMovements.get(movementIndex).getY();
            double z = sourceMovements.get(movementIndex).getZ();
            double i = sourceMovements.get(movementIndex).getI();
            double j = sourceMovements.get(movementIndex).getJ();
            // arc centers are written relative to the previous point
            double centerX = i - lastX;
            // For example, a previous point of (10, 0) and an absolute centre of (10, 5) give I 0
            // and J 5.
            double centerY = j - lastY;

            String tempString = "";

            // If this is a linear G00 command, there will be no piercing or cutting - just move to new location
            if (sourceMovements.get(movementIndex).gMode == 0) {
                tempString = "G00" + "X" + df.format(x) + "Y" + df.format(y);
                // Rapid travel is counted as the straight distance from the previous point.
                lengthOfNonCutsTotal += Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY));

            } else if (sourceMovements.get(movementIndex).gMode == 1) // This is a G01 so we move along a line
            {
                // Only a change to a non-zero Z produces a Z line: negative is a pierce and
                // positive a lift. A G01 whose Z equals the last one, or is 0, is written as an X
                // and Y cut line.
                if (z != lastZ && z != 0) {
                    tempString = "G01" + "Z" + df.format(z);
                    if (z < 0) {
                        // The size before this pierce line is added, which is the index the pierce
                        // line will have.
                        gotoPierceIndex = movementsFinal.size();
                        piercePointsTotal++;
                    } else {
                        // the cut length is inserted ahead of the pierce it belongs to
                        Movement distanceMovement = new Movement();
                        distanceMovement.ASCIIStringFromSerial = "G01" + "D" + df.format(pierceCircumference);
                        distanceMovement.style = -1;
                        // For example, a pierce at index 5 followed by cuts of 40 and 60 mm puts
                        // G01D100.000000 at index 5 when the torch lifts, and the pierce moves to
                        // index 6.
                        movementsFinal.add(gotoPierceIndex, distanceMovement);
                    }
                    // Restarts the per-path length at every Z change, so each length line covers
                    // only the cuts between one pierce and its lift.
                    pierceCircumference = 0;
                } else {
                    tempString = "G01" + "X" + df.format(x) + "Y" + df.format(y);
                    pierceCircumference += Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY));
                    lengthOfCutsTotal += Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY));
                }

                // if this is a G02 this is a clock wise rotate
            } else if (sourceMovements.get(movementIndex).gMode == 2) {
                tempString = "G02" + "X" + df.format(x) + "Y" + df.format(y) + "I" + df.format(centerX) + "J" + df.format(centerY);
                // getDistanceOfArcCommand takes the absolute centre i and j, while the command
                // text uses the relative one.
                double cutLength = getDistanceOfArcCommand(sourceMovements.get(movementIndex).gMode, lastX, lastY, x, y, i, j);

                // arcs that are too short or too wide are sent as straight lines
                if (cutLength < arcDistanceMinimum || Math.abs(centerX) > arcDistanceMaximum || Math.abs(centerY) > arcDistanceMaximum) {
                    // For example, an arc 0.6 mm long goes out as a G01 to its end point, and the
                    // straight chord is what gets counted.
                    tempString = "G01" + "X" + df.format(x) + "Y" + df.format(y);
                    pierceCircumference += Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY));
                    lengthOfCutsTotal += Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY));
                } else {
                    pierceCircumference += cutLength;
                    lengthOfCutsTotal += cutLength;
                }
            } else if (sourceMovements.get(movementIndex).gMode == 3) {
                tempString = "G03" + "X" + df.format(x) + "Y" + df.format(y) + "I" + df.format(centerX) + "J" + df.format(centerY);
                double cutLength = getDistanceOfArcCommand(sourceMovements.get(movementIndex).gMode, lastX, lastY, x, y, i, j);

                if (cutLength < arcDistanceMinimum || Math.abs(centerX) > arcDistanceMaximum || Math.abs(centerY) > arcDistanceMaximum) {
                    tempString = "G01" + "X" + df.format(x) + "Y" + df.format(y);
                    pierceCircumference += Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY));
                    lengthOfCutsTotal += Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY));
                } else {
                    pierceCircumference += cutLength;
                    lengthOfCutsTotal += cutLength;
                }
            }

            // Updated for every entry, Z lines included, so the next arc, line or length is
            // measured from this entry's X and Y.
            lastX = x;
            lastY = y;
            lastZ = z;

            newMovement.ASCIIStringFromSerial = tempString;

            movementsFinal.add(newMovement);

        }

        // prepend absolute positioning (G90) and millimetre units (G21)
        Movement move = new Movement();
        // Both lines are inserted at index 0, G90 first, so the list starts with G21 and then G90.
        // Their style of -1 keeps drawHighlight from drawing them.
        move.ASCIIStringFromSerial = "G90";
        move.style = -1;
        movementsFinal.add(0, new Movement(move));

        move = new Movement();
        move.ASCIIStringFromSerial = "G21";
        move.style = -1;
        movementsFinal.add(0, new Movement(move));



        // The totals are shown with two decimals in the default locale, unlike the machine text,
        // which always uses a point.
        MainActivity.textPierces.setText(String.valueOf(piercePointsTotal));
        if (MainActivity.measurementsAreInMM) {
            MainActivity.textCutLength.setText(df2.format(lengthOfCutsTotal));
            MainActivity.textNonCutLength.setText(df2.format(lengthOfNonCutsTotal));
        } else {
            MainActivity.textCutLength.setText(df2.format(lengthOfCutsTotal / MM_PER_INCH));
            MainActivity.textNonCutLength.setText(df2.format(lengthOfNonCutsTotal / MM_PER_INCH));
        }



    }

    /**
     * Returns the length of the arc from (lastX, lastY) to (x, y) around the absolute centre (i,
     * j). G03 measures the sweep counter-clockwise and any other mode clockwise, and equal angles
     * count as a full turn. The sweep's share of the full circumference 2 * pi * r, held in
     * radiusOfCircle, gives the length. With r 10, start angle 0 and end angle 90, that is 15.71
     * for G03 and 47.12 for G02.
     */
    double getDistanceOfArcCommand(int gMode, double lastX, double lastY, double x, double y, double i, double j) {
        double startAngle = Math.toDegrees((Math.atan2(lastY - j, lastX - i)));

        // Adds whole turns to bring the angle into 0 to 360. For example, -90 gets ceil(0.25) = 1
        // turn and becomes 270, while 90 gets ceil(-0.25), which is zero turns, and stays 90.
        startAngle += Math.ceil( -startAngle / 360) * 360;

        double finishAngle = Math.toDegrees((Math.atan2(y - j, x - i)));
        finishAngle += Math.ceil( -finishAngle / 360)*360;

        double angle;

        // G03 measures counterclockwise from start to finish, and other modes clockwise. Equal
        // angles give 360 (a full circle) for both.
        if(gMode == 3) {
            if (startAngle >= finishAngle) {
                angle = 360 - startAngle + finishAngle;
            } else {
                angle = finishAngle - startAngle;
            }
        }else{
            if (startAngle > finishAngle) {
                angle = (startAngle - finishAngle) ;
            } else {
                angle = 360 - finishAngle + startAngle;
            }

        }

        double radiusOfCircle = 2.0 * Math.PI * Math.sqrt((lastX - i) * (lastX - i) + (lastY - j) * (lastY - j));
        double arcLength = (angle/360.0) * radiusOfCircle;
        return Math.abs(arcLength);
    }

    /**
     * Hides the offset path and resets step-through: the active G-code index goes to 0,
     * movementNumber to -1, the action panel is hidden, two buttons get their default images and
     * the send button is shown. It changes MainActivity's views, so it has to run on the UI
     * thread.
     */
    void disableOffsets() {
        showOffset = false;
        MainActivity.buttonCutStylesView.setImageResource(R.drawable.stylesbutton);
        MainActivity.stepThruButton.setImageResource(R.drawable.stepthrubutton2);
        MainActivity.relativeAction.setVisibility(View.INVISIBLE);
        MainActivity.actionShowing = false;
        MainActivity.gCodeActiveIndex = 0;
        movementNumber = -1;
        MainActivity.showSendButton();
    }

    /**
     * Regroups one part's movements into cut paths and orders them so that paths lying inside
     * another come first. A group starts at each movement with a negative Z, takes every following
     * movement with Z 0, then the one after those, and its box covers the X and Y of the pierce
     * and of the Z 0 movements. The part's list is rebuilt as a rapid move to each group's pierce
     * point followed by copies of the group's movements, flagged inside when the group sat inside
     * another. Movements outside every group are dropped.
     */
    void orderInsideOut(int objectIndex) {

        ArrayList<Object> tempObjects = new ArrayList<>();

        for(int gCodeLineCounter1 = 0; gCodeLineCounter1 < objects.get(objectIndex).movements.size(); gCodeLineCounter1++) {
            double startX = objects.get(objectIndex).movements.get(gCodeLineCounter1).getX();
            double startY = objects.get(objectIndex).movements.get(gCodeLineCounter1).getY();
            if(objects.get(objectIndex).movements.get(gCodeLineCounter1).getZ() < 0) {
                Object tempObject = new Object();
                tempObject.startX = startX;
                tempObject.startY = startY;
                double minX = startX;
                double minY = startY;
                double maxX = startX;
                double maxY = startY;
                tempObject.movements.add(new Movement(objects.get(objectIndex).movements.get(gCodeLineCounter1)));
                // The for loop's own increment later steps past the movement that closes the
                // group.
                gCodeLineCounter1++;
                while(gCodeLineCounter1 < objects.get(objectIndex).movements.size() && objects.get(objectIndex).movements.get(gCodeLineCounter1).getZ() == 0) {
                    double startX2 = objects.get(objectIndex).movements.get(gCodeLineCounter1).getX();
                    double startY2 = objects.get(objectIndex).movements.get(gCodeLineCounter1).getY();
                    if(startX2 < minX) minX = startX2;
                    if(startX2 > maxX) maxX = startX2;
                    if(startY2 < minY) minY = startY2;
                    if(startY2 > maxY) maxY = startY2;
                    tempObject.movements.add(new Movement(objects.get(objectIndex).movements.get(gCodeLineCounter1)));
                    gCodeLineCounter1++;
                }
                // The first movement after the Z 0 run, normally the lift, closes the group. Its
                // point is not part of the bounding box. A group at the end of the file may have none.
                if (gCodeLineCounter1 < objects.get(objectIndex).movements.size())
                    tempObject.movements.add(new Movement(objects.get(objectIndex).movements.get(gCodeLineCounter1)));
                tempObject.minX = minX;
                tempObject.minY = minY;
                tempObject.maxX = maxX;
                tempObject.maxY = maxY;
                // cut paths lying inside an earlier one are placed before it
                int indexToUse = tempObjects.size();
                // A new group goes in front of the last earlier group, in list order, whose box
                // strictly contains it. For example, an outer rectangle found first and a hole
                // found second end up as hole then rectangle, with the hole marked inside. A group
                // that contains earlier groups is appended at the end without moving them.
                for(int tempObjectIndex = 0; tempObjectIndex < tempObjects.size(); tempObjectIndex++) {
                    if( tempObject.minX > tempObjects.get(tempObjectIndex).minX &&
                            tempObject.maxX < tempObjects.get(tempObjectIndex).maxX &&
                            tempObject.minY > tempObjects.get(tempObjectIndex).minY &&
                            tempObject.maxY < tempObjects.get(tempObjectIndex).maxY) {
                        tempObject.inside = true;
                        indexToUse = tempObjectIndex;
                    }
                }

                tempObjects.add(indexToUse, tempObject);

            }
        }
        //clear old objects and reload new ordered one per movements list
        objects.get(objectIndex).movements.clear();
        for(int tempObjectCopyIndex = 0; tempObjectCopyIndex < tempObjects.size(); tempObjectCopyIndex++) {

            // G00 move to the start of this cut path
            Movement movement = new Movement();
            movement.ASCIIStringFromSerial = "G00 X" + tempObjects.get(tempObjectCopyIndex).startX + " Y" + tempObjects.get(tempObjectCopyIndex).startY;
            movement.gMode = 0;
            movement.setX(tempObjects.get(tempObjectCopyIndex).startX);
            movement.setY(tempObjects.get(tempObjectCopyIndex).startY);
            objects.get(objectIndex).movements.add(movement);
            // The rapid move starts the lastMovement chain for the group's copied movements.
            Movement lastMovement = objects.get(objectIndex).movements.get(objects.get(objectIndex).movements.size() - 1);

            for (int gCodeLineIndex = 0; gCodeLineIndex < tempObjects.get(tempObjectCopyIndex).movements.size(); gCodeLineIndex++) {
                Movement newMovement = new Movement(tempObjects.get(tempObjectCopyIndex).movements.get(gCodeLineIndex));
                newMovement.inside = tempObjects.get(tempObjectCopyIndex).inside;
                newMovement.lastMovement = lastMovement;
                lastMovement = newMovement;
                objects.get(objectIndex).movements.add(newMovement);
            }
            Log.e(TAG, "Movements Ordered");
        }


    }

    /**
     * Builds movementsReverse as the whole modified path walked backwards: a rapid move to the
     * starting point, then, for each movement from the last down to index 1, a move that undoes
     * it. Pierces become lifts to Z 1, lifts become pierces to Z -1, and lines and rapids go to
     * the previous entry's point. Arcs swap G02 and G03 and end at the previous point around the
     * same centre. Index 0 gets no reversed move of its own; it is only the target of index 1.
     */
    void reverseMovementsModified() {

        if (movementsModified.size() == 0)
            return;

        movementsReverse.clear();

        // find the last movement with the torch at zero height
        int startIndex = movementsModified.size() - 1;
        // The loop test reads startIndex, which takes i's value one step late, so the loop stops
        // on the highest index whose Z is 0.
        for (int i = movementsModified.size() - 1; movementsModified.get(startIndex).getZ() != 0; i--) {
            startIndex = i;
        }


        Movement movement = new Movement();
        movement.gMode = 0;
        double x = movementsModified.get(startIndex).getX();
        double y = movementsModified.get(startIndex).getY();
        movement.setX(x);
        movement.setY(y);
        movement.ASCIIStringFromSerial = "G00 X" + x + " Y" + y;
        movementsReverse.add(movement);

        for (int i = movementsModified.size() - 1; i > 0; i--) {

            movement = new Movement();
            movement.gMode = movementsModified.get(i).gMode;

            if (movement.gMode == 1) {

                if (movementsModified.get(i).getZ() < 0) {

                    // Fixed heights of 1 and -1 are used, not the original Z values.
                    movement.setZ(1d);
                    movement.ASCIIStringFromSerial = "G01 Z1";

                } else if (movementsModified.get(i).getZ() > 0) {
                    movement.setZ(-1d);
                    movement.ASCIIStringFromSerial = "G01 Z-1";

                } else {
                    movement.setX(movementsModified.get(i - 1).getX());
                    movement.setY(movementsModified.get(i - 1).getY());
                    movement.ASCIIStringFromSerial = "G01 X" + movement.getX() + " Y" + movement.getY();
                }
            } else if (movement.gMode == 2 || movement.gMode == 3) {
                // walked backwards an arc turns the other way around its own centre, starting at its old end
                movement.gMode = 5 - movement.gMode;
                movement.setX(movementsModified.get(i - 1).getX());
                movement.setY(movementsModified.get(i - 1).getY());
                movement.setI(movementsModified.get(i).getI());
                movement.setJ(movementsModified.get(i).getJ());
                movement.ASCIIStringFromSerial = "G0" + movement.gMode + " X" + movement.getX() + " Y" + movement.getY() + " I" + (movement.getI() - movementsModified.get(i).getX()) + " J" + (movement.getJ() - movementsModified.get(i).getY());
            } else if (movement.gMode == 0) {
                movement.setX(movementsModified.get(i - 1).getX());
                movement.setY(movementsModified.get(i - 1).getY());
                movement.ASCIIStringFromSerial = "G00 X" + movement.getX() + " Y" + movement.getY();
            }
            movementsReverse.add(movement);
        }


    }

    /**
     * Clears every derived list and turns offsets off. movementNumber goes to 0 here, not -1, so
     * onDraw's trace check passes.
     */
    void resetDisplayForNewObject() {

        movementsModified.clear();
        movementsOffset.clear();
        showOffset = false;
        movementsFinal.clear();
        movementNumber = 0;
        gridNumber = 0;
    }


    /**
     * Moves the step-through position through MainActivity.setgCodeActiveIndexTo to the nearest
     * pierce before movementNumber (direction -1) or after it (any other value). A pierce is a G01
     * whose Z is negative and differs from the last non-zero Z met on the way, which starts at 0.
     * If no pierce is found in that direction, the position goes to 0, even when searching
     * forward. At the first or last index it does nothing.
     */
    void skipToPierce(int direction) {

        double lastStepsZ = 0;

        if(direction == -1) {
            // if we are already at start then exit
            if(movementNumber == 0) return;
            // The search starts just before the current step, so a pierce at the current step is
            // passed over and the one before it is found.
            for (int gCodeLineIndex = ((int) movementNumber) - 1; gCodeLineIndex > -1; gCodeLineIndex--) {
                Movement movement = movementsFinal.get(gCodeLineIndex);
                if (movement.gMode == 1 && movement.getZ() != lastStepsZ && movement.getZ() != 0) {
                    lastStepsZ = movement.getZ();

                    if (movement.getZ() < 0) {
                        MainActivity.setgCodeActiveIndexTo(gCodeLineIndex, true);
                        return;
                    }
                }
            }
            MainActivity.setgCodeActiveIndexTo(0, true);
        } else {
            if(movementNumber == movementsFinal.size() - 1) return;
            for(int gCodeLineIndex = ((int) movementNumber) + 1; gCodeLineIndex < movementsFinal.size(); gCodeLineIndex++) {
                Movement movement = movementsFinal.get(gCodeLineIndex);
                if(movement.gMode == 1 && movement.getZ() != lastStepsZ && movement.getZ() != 0) {
                    lastStepsZ = movement.getZ();

                    if(movement.getZ() < 0) {
                        MainActivity.setgCodeActiveIndexTo(gCodeLineIndex, true);
                        return;
                    }
                }
            }
            MainActivity.setgCodeActiveIndexTo(0, true);
        }
    }

    /**
     * Removes the cut path at index cutPathSelected from one part and appends it to another. With
     * the same part on both sides, the path just moves to the end of the list. cutPathSelected
     * must be a valid index.
     */
    void moveCutPathToObject(int fromObject, int cutPathSelected, int toObject) {

        CutPath path = objects.get(fromObject).cutPaths.remove(cutPathSelected);
        objects.get(toObject).cutPaths.add(path);

    }

    /**
     * Handles the discoverParts result: a JSON array of cut paths, each with inside as an int,
     * startX, startY and two string arrays, movements and movementsPost, holding one command line
     * per string.
     */
    public class PartDiscoveryCallback implements ValueCallback<String> {

        PartDiscoveryCallback(RenderView rv) {
            mRenderView = rv;
        }

        // replaces the selected part's cut paths with those that the script found
        @Override
        public void onReceiveValue(String result) {

            // Uses the part selected when the result arrives, not when the request was sent. Its
            // list is emptied before parsing, so a JSON error leaves only the paths read before
            // it.
            ArrayList<CutPath> cutPaths = objects.get(objectIndex).cutPaths;
            cutPaths.clear();
            try {
                JSONArray paths = new JSONArray(result);
                for (int pathIndex = 0; pathIndex < paths.length(); pathIndex++) {
                    JSONObject json = paths.getJSONObject(pathIndex);
                    CutPath cutPath = new CutPath();
                    cutPath.inside = json.getInt("inside");
                    cutPath.startX = json.getDouble("startX");
                    cutPath.startY = json.getDouble("startY");
                    // movementsPost continues the lastMovement chain from the end of movements, so
                    // each cut path forms one linked sequence.
                    Movement lastMovement = readMovements(json.getJSONArray("movements"), cutPath.movements, null);
                    readMovements(json.getJSONArray("movementsPost"), cutPath.movementsPost, lastMovement);
                    cutPaths.add(cutPath);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Part discovery failed: " + e.toString());
            }
        }

        /**
         * Parses each line into a Movement linked to the one before, appends it and returns the
         * last one. With no lines it returns the lastMovement passed in.
         */
        private Movement readMovements(JSONArray lines, ArrayList<Movement> movements, Movement lastMovement) throws JSONException {
            for (int lineIndex = 0; lineIndex < lines.length(); lineIndex++) {
                lastMovement = new Movement(lastMovement, lines.getString(lineIndex));
                movements.add(lastMovement);
            }
            return lastMovement;
        }

        RenderView mRenderView;

    }

    /**
     * Handles the processGcode result. It fills the offset list it was given, then sets showOffset
     * and rebuilds, which makes createGCode read movementsOffset. If MainActivity is in the middle
     * of sending, it carries on with sendFile.
     */
    public class MovementCallback implements ValueCallback<String> {

        MovementCallback(RenderView rv, ArrayList<Movement> offsetMovements) {
            mOffsetMovements = offsetMovements;
            mRenderView = rv;
        }

        @Override
        public void onReceiveValue(String result) {

            // The result arrives as a JSON string literal. Quote characters become spaces and each
            // backslash-n pair becomes a real newline before splitting, so a result of "G00 X1"
            // and "G01 Z-1" joined by backslash-n, with surrounding quotes, gives the lines " G00
            // X1" and "G01 Z-1 ".
            String[] array = result.replace('"',' ').replaceAll("\\\\n", "\n").split("\n");
            mOffsetMovements.clear();

            Movement lastMovement = null;
            for (String line: array)
            {
                Log.d(TAG, line);
                Movement nextMovement = new Movement(lastMovement, line);
                mOffsetMovements.add(nextMovement);
                lastMovement = nextMovement;
            }

            Log.e(TAG, "movementsOffset.size() = " + movementsOffset.size());

            Log.e(TAG, "movementsOffset created");
            // showOffset is set before buildPaths, so convertObjectsToMovements keeps the new
            // movementsOffset instead of overwriting it with the plain copy.
            RenderView.this.showOffset = true;
            RenderView.this.buildPaths();
            MainActivity.screenLockout.setVisibility(View.INVISIBLE);

            // If a send was waiting on this result, it now continues with the offset movements in
            // movementsFinal.
            if(MainActivity.sendingFile) {
                MainActivity.sendFile();
            }

        }

        ArrayList<Movement> mOffsetMovements;
        RenderView mRenderView;

    }

}
