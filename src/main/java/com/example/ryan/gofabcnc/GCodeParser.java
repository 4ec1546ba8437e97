/*
 * Turns G-code text, fed one line per processMessage call, into Movement records for a plasma
 * cutter with every position in millimetres, and passes each one to MainActivity.addMovement.
 * processMessage scans the upper-cased line word by word, and componentDoubleValue reads the
 * number after each letter. Modal state lives in fields and carries over from call to call: units,
 * absolute or incremental mode, arc plane, motion mode, feed rate and last position.
 * addMovementToArrayList builds the Movement from that state and derives torch on or off from Z or
 * from M codes. It also resolves R-style arcs to a centre through ArcCenter, splits full circles
 * in two and widens the bounds.
 */
package com.example.ryan.gofabcnc;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/**
 * Instances are stateful: each call depends on fields set by earlier calls, so lines must be fed
 * in file order.
 */
public class GCodeParser {


    String TAG = "GP";

    private Context context;


    /**
     * End point of the last stored movement in millimetres. addMovementToArrayList uses mmXOld and
     * mmYOld as the start point when it solves an R-style arc centre.
     */
    double mmXOld, mmYOld, mmZOld;
    /**
     * Current target position in inches. Each assignment also sets the matching absoluteMM field
     * so the two stay in step, e.g. X2 in inch mode gives 2.0 here and 50.8 in millimetres.
     */
    double absoluteInchesX, absoluteInchesY, absoluteInchesZ;
    /**
     * Bounds of stored positions in millimetres, widened only in addMovementToArrayList.
     * resetProcessor does not touch them, and the Z bounds change only when the torch branch runs.
     */
    public double maxX, minX, maxY, minY, maxZ, minZ;
    /**
     * Current target position in millimetres, the unit every Movement is stored in. absoluteMMZ is
     * zeroed at the start of each line by prepareProcessorForNewMotion, so it only holds a Z set
     * on the current line.
     */
    double absoluteMMX, absoluteMMY, absoluteMMZ;
    double lastAbsoluteInchesX, lastAbsoluteInchesY, lastAbsoluteMMX, lastAbsoluteMMY, lastAbsoluteMMZ,lastAbsoluteMMI, lastAbsoluteMMJ;
    /**
     * Arc centre in absolute coordinates, kept in both units. The values survive between lines but
     * are only used when the line carries the matching letter or an R.
     */
    double absoluteInchesI, absoluteInchesJ, absoluteInchesK;
    double absoluteMMI, absoluteMMJ, absoluteMMK;
    final double MM_PER_INCH = 25.4;
    double arcRadiusCutOffMM = 1000.0;
    int cutPathSelected=0;

    /**
     * Sentinel for no G word; processorGMode stays at it until a G00 to G03 is read, and X, Y, Z
     * and M words are ignored while it does.
     */
    final int NO_G_MODE = -1;
    final int G00 = 0;
    final int G01 = 1;
    final int G02 = 2;
    final int G03 = 3;
    final int G04 = 4;
    final int G20 = 20;
    final int G21 = 21;
    final int G90 = 90;
    final int G91 = 91;
    final int G17 = 17;
    final int G18 = 18;
    final int G19 = 19;
    final int G92 = 92;
    final int G22 = 22;
    final int G24 = 24;

    /**
     * Modal motion mode; only G00 to G03 change it, so a line carrying only coordinates repeats
     * the last motion. It is held as a double and compared against the int constants.
     */
    double processorGMode;
    double valueX, valueY, valueZ;
    /**
     * PC, PI and PP heights converted to millimetres when read, using the units in force at that
     * moment.
     */
    double valueI, valueJ, valueK, valueR, valueInMillimetersPP, valueInMillimetersPI,valueInMillimetersPC;
    double valueM,  valuePP, valuePI, valuePC, valueP;
    /**
     * currentFeedRate is the modal feed in millimetres (F is scaled by 25.4 in inch mode) and is
     * copied into every Movement whose line has no F.
     */
    double currentFeedRate, valueF;
    /**
     * tempGMode is the last G number seen on the current line, reset per line;
     * addMovementToArrayList uses it to catch G92 and non-motion codes. mmR and inchesR hold the R
     * word in both units.
     */
    double mmR, inchesR, tempGMode;

    /**
     * Set when a torch-on event is found, from a negative Z or from M3, M7 or M15.
     */
    public boolean piercePointsFound = false;
    /**
     * Chooses the torch signal: true reads Z words (below 0 is on, above 0 is off), false reads M
     * codes. When false, Z words are not parsed at all.
     */
    public boolean parsePiercePointsUsingZAxis = false;
    /**
     * Set by componentDoubleValue when a number fails to parse; cleared at the start of each line,
     * so it describes only the current line.
     */
    boolean errorReadingFile = false;
    /**
     * Raw line text, copied into each Movement built from it.
     */
    String ASCIIStringFromSerial;
    /**
     * Torch state after the current line; plasmaPreviousState is the state after the last stored
     * movement.
     */
    boolean plasmaOn, plasmaPreviousState = false;

    /**
     * Selects how X, Y, Z, I, J, K, R, F and the P heights are converted; resetProcessor starts in
     * inches until a G21.
     */
    public boolean valuesAreInInches;
    /**
     * G90 or G91 for X and Y; incremental values are added to the current position.
     */
    public boolean valuesAreAbsolute;
    /**
     * G90.1 or G91.1 for I, J and K; resetProcessor starts with incremental centres.
     */
    boolean arcCenterValuesAreAbsolute;
    /**
     * Arc plane, which decides the centre letter that is dropped: G17 drops K, G18 drops J and G19
     * drops I.
     */
    int processArcPlane;
    /**
     * motionNeedsStoring marks that the line set something worth passing to
     * addMovementToArrayList; motionStoredInMotionBuffer is set once a Movement is built.
     */
    boolean motionNeedsStoring, motionStoredInMotionBuffer;
    /**
     * Per-line presence flags. addMovementToArrayList builds nothing unless one is set, and a
     * second occurrence of a letter on one line stores the pending values first.
     */
    boolean thereIsAValueForX, thereIsAValueForY, thereIsAValueForZ, thereIsAValueForI, thereIsAValueForJ, thereIsAValueForK,
            thereIsAValueForP, thereIsAValueForR, thereIsAValueForF, thereIsAValueForPP, thereIsAValueForPI,thereIsAValueForPC, thereIsAValueForM;
    private int ZRS_INKSCAPE = 0;
    private int ZRS_VECTRIC = 1;
    private int ZRS_FUSION360 = 2;
    private int zReadStyle = ZRS_INKSCAPE;

    public boolean sendDetailsToHost = true;
    boolean saveTheZ ;

    /**
     * Direction flags for ArcCenter: G02 passes CLOCKWISE and G03 passes COUNTER_CLOCKWISE.
     */
    boolean CLOCKWISE = true;
    boolean COUNTER_CLOCKWISE = false;



    /**
     * Only keeps the context. Fields hold Java defaults until resetProcessor runs, e.g.
     * processorGMode 0, which is G00, and millimetre units.
     */
    GCodeParser(Context c) {
        context = c;

        Log.e(TAG, "Initialized");
    }


    /**
     * Puts modal state back to its starting point: inches, absolute coordinates, incremental arc
     * centres, XY plane, no motion mode, torch off, position at the origin. Bounds, feed rate and
     * lastAbsoluteMMZ keep their values.
     */
    public void resetProcessor() {

        cutPathSelected = 0;

        tempGMode = NO_G_MODE;
        processorGMode = NO_G_MODE;
        valuesAreInInches = true;
        valuesAreAbsolute = true;
        arcCenterValuesAreAbsolute = false;
        processArcPlane = G17;

        plasmaOn = false;
        plasmaPreviousState = false;

        absoluteMMX = 0.0;
        absoluteMMY = 0.0;
        absoluteMMZ = 0.0;
        absoluteInchesX = 0.0;
        absoluteInchesY = 0.0;
        absoluteInchesZ = 0.0;

        lastAbsoluteInchesX =0.0;
        lastAbsoluteInchesY =0.0;
        lastAbsoluteMMX =0.0;
        lastAbsoluteMMY =0.0;

        mmZOld = 0.0;

        piercePointsFound = false;
    }




    /**
     * Parses one G-code line. Words act in the order they appear, so a G word only affects the
     * words after it: in "X1 G20" the X is converted with the earlier units. Pending values are
     * stored at the end of the line, at a character outside the accepted set, or when a letter
     * repeats.
     */
    public void processMessage (String ASCIIString) {



            int indexOfValue;
            char singleCharacter;
            saveTheZ = false;

            // Clears per-line flags and values; modal fields are kept.
            prepareProcessorForNewMotion();
            ASCIIStringFromSerial = ASCIIString;


            // Upper-casing lets lowercase words reach the same cases.
            String upperCaseASCIIString = ASCIIString.toUpperCase();
            int gCodeStringLength = upperCaseASCIIString.length();


            int startCharacterIndex = 0;


            // The loop stops one character short of the end, so the final character is never
            // dispatched as a letter; componentDoubleValue still reads numbers up to the full
            // length.
            for (indexOfValue = startCharacterIndex; indexOfValue < gCodeStringLength - 1; indexOfValue++) {

                singleCharacter = upperCaseASCIIString.charAt(indexOfValue);
                // Accepted characters are digits, letters, minus, dot, space and NUL. Anything
                // else, such as '(' or ';', takes the else branch and ends the line there.
                if ( ( singleCharacter >= '0' && singleCharacter <= '9' ) || (singleCharacter >= 'A' && singleCharacter <= 'Z') || singleCharacter == '-' || singleCharacter == '.' || singleCharacter == ' ' || singleCharacter <= '\0') {

                    switch (singleCharacter) {
                        case 'F':
                            thereIsAValueForF = true;
                            // F10 in inch mode becomes 254 mm per unit time.
                            valueF = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue);
                            if (valuesAreInInches)
                                valueF = valueF * MM_PER_INCH;
                            motionNeedsStoring = true;
                            break;
                        case 'G':
                            // G numbers are compared as doubles, so G1 and G01 both give 1.0 and
                            // G90.1 matches 90.1 exactly.
                            tempGMode = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue);
                            if (tempGMode == G00) {
                                processorGMode = G00;
                                motionNeedsStoring = true;
                            } else if (tempGMode == G01) {
                                processorGMode = G01;
                                motionNeedsStoring = true;
                            } else if (tempGMode == G02) {
                                processorGMode = G02;
                                motionNeedsStoring = true;
                            } else if (tempGMode == G03) {
                                processorGMode = G03;
                                motionNeedsStoring = true;
                            } else if (tempGMode == G17) {
                                processArcPlane = G17;
                                motionNeedsStoring = true;
                            } else if (tempGMode == G18) {
                                processArcPlane = G18;
                                motionNeedsStoring = true;
                            } else if (tempGMode == G19) {
                                processArcPlane = G19;
                                motionNeedsStoring = true;
                            } else if (tempGMode == G20) {
                                valuesAreInInches = true;
                            } else if (tempGMode == G21) {
                                valuesAreInInches = false;
                            } else if (tempGMode == G90) {
                                valuesAreAbsolute = true;
                            } else if (tempGMode == 90.1) {
                                arcCenterValuesAreAbsolute = true;
                            } else if (tempGMode == G91) {
                                valuesAreAbsolute = false;
                            } else if (tempGMode == 91.1) {
                                arcCenterValuesAreAbsolute = false;
                            } else if (tempGMode == G92) {
                                // the new origin is applied when the movement is stored
                            } else if (tempGMode == G22) {
                                // G22 lowers the torch, G24 raises it
                                thereIsAValueForZ = true;
                                absoluteInchesZ = -25.4;
                                absoluteMMZ = -1.0;
                                motionNeedsStoring = true;
                            } else if (tempGMode == G24) {
                                thereIsAValueForZ = true;
                                absoluteInchesZ = 25.4;
                                absoluteMMZ = 1.0;
                                motionNeedsStoring = true;

                            }
                            break;
                        case 'I':
                            // Centre words count only in G02 or G03; in other modes the letter is
                            // skipped but the line is still marked for storing.
                            if (processorGMode == G02 || processorGMode == G03) {
                                if (processArcPlane == G19)
                                    break;
                                if (thereIsAValueForI) {
                                    addMovementToArrayList();
                                }
                                thereIsAValueForI = true;
                                valueI = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue);
                                if (arcCenterValuesAreAbsolute) {
                                    if (valuesAreInInches) {
                                        absoluteInchesI = valueI;
                                        absoluteMMI = absoluteInchesI * MM_PER_INCH;
                                    } else {
                                        absoluteMMI = valueI;
                                        absoluteInchesI = absoluteMMI / MM_PER_INCH;
                                    }
                                } else {
                                    if (valuesAreInInches) {
                                        absoluteInchesI = valueI + lastAbsoluteInchesX;
                                        absoluteMMI = absoluteInchesI * MM_PER_INCH;
                                    } else {
                                        absoluteMMI = valueI + lastAbsoluteMMX;
                                        absoluteInchesI = absoluteMMI / MM_PER_INCH;
                                    }
                                }
                            }
                            motionNeedsStoring = true;
                            break;
                        case 'J':
                            if (processorGMode == G02 || processorGMode == G03) {
                                if (processArcPlane == G18)
                                    break;
                                if (thereIsAValueForJ) {
                                    addMovementToArrayList();
                                }
                                thereIsAValueForJ = true;
                                valueJ = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue);
                                if (arcCenterValuesAreAbsolute) {
                                    if (valuesAreInInches) {
                                        absoluteInchesJ = valueJ;
                                        absoluteMMJ = absoluteInchesJ * MM_PER_INCH;
                                    } else {
                                        absoluteMMJ = valueJ;
                                        absoluteInchesJ = absoluteMMJ / MM_PER_INCH;
                                    }
                                } else {
                                    if (valuesAreInInches) {
                                        absoluteInchesJ = valueJ + lastAbsoluteInchesY;
                                        absoluteMMJ = absoluteInchesJ * MM_PER_INCH;
                                    } else {
                                        absoluteMMJ = valueJ + lastAbsoluteMMY;
                                        absoluteInchesJ = absoluteMMJ / MM_PER_INCH;
                                    }
                                }
                            }
                            motionNeedsStoring = true;
                            break;
                        case 'K':
                            if (processorGMode == G02 || processorGMode == G03) {
                                if (processArcPlane == G17)
                                    break;
                                if (thereIsAValueForK) {
                                    addMovementToArrayList();
                                }
                                thereIsAValueForK= true;
                                valueK = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue);
                                if (arcCenterValuesAreAbsolute) {
                                    if (valuesAreInInches) {
                                        absoluteInchesK = valueK;
                                        absoluteMMK = absoluteInchesK * MM_PER_INCH;
                                    } else {
                                        absoluteMMK = valueK;
                                        absoluteInchesK = absoluteMMK / MM_PER_INCH;
                                    }
                                } else {
                                    if (valuesAreInInches) {
                                        absoluteInchesK = valueK + absoluteInchesZ;
                                        absoluteMMK = absoluteInchesK * MM_PER_INCH;
                                    } else {
                                        absoluteMMK = valueK + absoluteMMZ;
                                        absoluteInchesK = absoluteMMK / MM_PER_INCH;
                                    }
                                }
                            }
                            motionNeedsStoring = true;
                            break;
                        case 'M':
                            // M words are read only after some G00 to G03 has set a motion mode;
                            // the torch codes take effect in addMovementToArrayList.
                            if (processorGMode > NO_G_MODE) {
                                if (thereIsAValueForM) {
                                    addMovementToArrayList();
                                }
                                thereIsAValueForM = true;
                                valueM = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue);
                                motionNeedsStoring = true;
                            }
                            break;


                        case 'A':
                            break;
                        case 'B':
                            break;
                        case 'C':
                            break;
                        case 'E':
                            break;
                        case 'H':
                            break;
                        case 'L':
                            break;
                        case 'N':
                            break;
                        case 'O':
                            break;
                        case 'P':
                            // PC, PI and PP carry plasma cut, ignite and plunge heights; a plain P is the G04 dwell
                            if ( (indexOfValue+1 < gCodeStringLength-1) && ((upperCaseASCIIString.charAt(indexOfValue+1) == 'I') || (upperCaseASCIIString.charAt(indexOfValue+1) == 'P') ||
                                    (upperCaseASCIIString.charAt(indexOfValue+1) == 'C') ) ) {
                                if ( upperCaseASCIIString.charAt(indexOfValue+1) == 'C'){
                                    valuePC = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue+1);
                                    if (valuesAreInInches)
                                        valueInMillimetersPC = valuePC * MM_PER_INCH;
                                    else
                                        valueInMillimetersPC = valuePC;
                                    thereIsAValueForPC = true;
                                }
                                else if ( upperCaseASCIIString.charAt(indexOfValue+1) == 'I'){
                                    valuePI = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue+1);
                                    if (valuesAreInInches)
                                        valueInMillimetersPI = valuePI * MM_PER_INCH;
                                    else
                                      valueInMillimetersPI = valuePI;
                                    thereIsAValueForPI = true;
                                }
                                else if ( upperCaseASCIIString.charAt(indexOfValue+1) == 'P'){
                                    valuePP = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue+1);
                                    if (valuesAreInInches)
                                        valueInMillimetersPP = valuePP * MM_PER_INCH;
                                    else
                                      valueInMillimetersPP = valuePP;
                                    thereIsAValueForPP = true;
                                }
                                motionNeedsStoring = true;

                            }
                            else {
                                // A plain P is kept only when G04 was the last G read before it.
                                // Such a line adds no Movement, because its G number is above 3.
                                if (tempGMode == G04) {
                                    thereIsAValueForP = true;
                                    valueP = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue);
                                }
                            }
                            break;
                        case 'Q':
                            break;
                        case 'R':
                            // R is read only for arcs and kept in both units; the centre is
                            // derived from it when the movement is stored.
                            if (processorGMode == G02 || processorGMode == G03) {
                                if (thereIsAValueForR) {
                                    addMovementToArrayList();
                                }
                                thereIsAValueForR= true;
                                valueR = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue);
                                if (valuesAreInInches) {
                                    inchesR = valueR;
                                    mmR = valueR * MM_PER_INCH;
                                } else {
                                    mmR = valueR;
                                    inchesR = valueR / MM_PER_INCH;
                                }
                            }
                            motionNeedsStoring = true;
                            break;
                        case 'S':
                            break;
                        case 'T':
                            break;
                        case 'V':
                            break;
                        case 'W':
                            break;
                        case 'X':
                            // Until a motion mode exists, X is ignored but the line is still
                            // marked for storing. Absolute mode replaces the position and
                            // incremental mode adds to it, e.g. in G91 with X at 2 in, X0.5 gives
                            // 2.5 in, or 63.5 mm.
                            if (processorGMode > NO_G_MODE) {
                                if (thereIsAValueForX) {
                                    addMovementToArrayList();
                                }
                                thereIsAValueForX = true;
                                valueX = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue);
                                if (processorGMode == G00 || processorGMode == G01 || processorGMode == G02 || processorGMode == G03 || tempGMode == G92) {
                                    if (valuesAreAbsolute) {
                                        if (valuesAreInInches) {
                                            absoluteInchesX = valueX;
                                            absoluteMMX = absoluteInchesX * MM_PER_INCH;
                                        } else {
                                            absoluteMMX = valueX;
                                            absoluteInchesX = absoluteMMX / MM_PER_INCH;
                                        }
                                    } else {
                                        if (valuesAreInInches) {
                                            absoluteInchesX += valueX;
                                            absoluteMMX = absoluteInchesX * MM_PER_INCH;
                                        } else {
                                            absoluteMMX += valueX;
                                            absoluteInchesX = absoluteMMX / MM_PER_INCH;
                                        }
                                    }
                                }
                            }
                            motionNeedsStoring = true;
                            break;
                        case 'Y':
                            // Same handling as X, for the Y axis.
                            if (processorGMode > NO_G_MODE) {
                                if (thereIsAValueForY) {
                                    addMovementToArrayList();
                                }
                                thereIsAValueForY = true;
                                valueY = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue);
                                if (processorGMode == G00 || processorGMode == G01 || processorGMode == G02 || processorGMode == G03|| tempGMode == G92) {
                                    if (valuesAreAbsolute) {
                                        if (valuesAreInInches) {
                                            absoluteInchesY = valueY;
                                            absoluteMMY = absoluteInchesY * MM_PER_INCH;
                                        } else {
                                            absoluteMMY = valueY;
                                            absoluteInchesY = absoluteMMY / MM_PER_INCH;
                                        }
                                    } else {
                                        if (valuesAreInInches) {
                                            absoluteInchesY += valueY;
                                            absoluteMMY = absoluteInchesY * MM_PER_INCH;
                                        } else {
                                            absoluteMMY += valueY;
                                            absoluteInchesY = absoluteMMY / MM_PER_INCH;
                                        }
                                    }
                                }
                            }
                            motionNeedsStoring = true;
                            break;
                        case 'Z':
                            // Z is parsed only when pierce points come from the Z axis. Both the
                            // absolute and incremental branches assign the value directly, so Z is
                            // not accumulated.
                            if (processorGMode > NO_G_MODE) {
                                if (parsePiercePointsUsingZAxis) {
                                    if (thereIsAValueForZ) {
                                        addMovementToArrayList();
                                    }
                                    thereIsAValueForZ = true;
                                    valueZ = componentDoubleValue(upperCaseASCIIString, gCodeStringLength, indexOfValue);
                                    if (processorGMode == G00 || processorGMode == G01 || processorGMode == G02 || processorGMode == G03|| tempGMode == G92) {
                                        if (valuesAreAbsolute) {
                                            if (valuesAreInInches) {
                                                absoluteInchesZ = valueZ;
                                                absoluteMMZ = absoluteInchesZ * MM_PER_INCH;
                                            } else {
                                                absoluteMMZ = valueZ;
                                                absoluteInchesZ = absoluteMMZ / MM_PER_INCH;
                                            }
                                        } else {
                                            if (valuesAreInInches) {
                                                absoluteInchesZ = valueZ;
                                                absoluteMMZ = absoluteInchesZ * MM_PER_INCH;
                                            } else {
                                                absoluteMMZ = valueZ;
                                                absoluteInchesZ = absoluteMMZ / MM_PER_INCH;
                                            }
                                        }
                                    }
                                }
                            }
                            motionNeedsStoring = true;
                            break;
                        default:
                            break;

                    }
                }
                else {
                    // Stores what has been read so far and drops the rest of the line.
                    if (motionNeedsStoring)
                        addMovementToArrayList();
                    return;
                }
            }

            // End of the line: stores the pending values if any word marked them.
            if (motionNeedsStoring || saveTheZ)
                addMovementToArrayList();
    }

    /**
     * Reads the number after the letter at indexFromGCodeParser: it skips leading spaces, then
     * collects digits, minus signs and dots until any other character. At the X of "X -1.5Y2" it
     * parses "-1.5". An empty or malformed run, such as a lone "X" or "1-2", makes Double.valueOf
     * throw; the error flag is set and 0.0 is returned.
     */
    double componentDoubleValue(String gCodeString, int gCodeStringLength, int indexFromGCodeParser) {

        int offsetIndex = indexFromGCodeParser + 1;
        int digitIndex;

        for (digitIndex = offsetIndex; digitIndex < gCodeStringLength; digitIndex ++) {
            char gCodeStringDigit = gCodeString.charAt(digitIndex);

            if ( (gCodeStringDigit >= '0') && (gCodeStringDigit <= '9') || (gCodeStringDigit == '-')  || (gCodeStringDigit == '.') ) {
            } else if (gCodeStringDigit == ' ' && digitIndex == offsetIndex) {
                offsetIndex++;
                Log.e(TAG,"Space After Component");
            } else {
                break;
            }
        }

        String unparsedNumericValue = gCodeString.substring(offsetIndex, digitIndex);
        double returnedDoubleValue =0.0;
        try
        {
            returnedDoubleValue=Double.valueOf(unparsedNumericValue);
        }
        catch(java.lang.NumberFormatException e)
        {
            errorReadingFile = true;
            Log.e("MA","Failed to read Double from file");
        }
        return returnedDoubleValue;
    }




    /**
     * Turns the values gathered for the line into a Movement, or consumes a G92 or non-motion
     * line; it returns true only when a Movement was added. It does not clear the per-line flags,
     * so a later store on the same line starts from the same flags.
     */
    boolean addMovementToArrayList() {


        if (thereIsAValueForF || thereIsAValueForX || thereIsAValueForY || thereIsAValueForZ ||
                thereIsAValueForI || thereIsAValueForJ || thereIsAValueForK || thereIsAValueForR || thereIsAValueForM ||
                thereIsAValueForP || thereIsAValueForPI  || thereIsAValueForPP || thereIsAValueForPC ) {
            // With coordinates, G92 overwrites the current position with them, e.g. G92 X1 in inch
            // mode sets 1 in and 25.4 mm. Without coordinates it zeroes the current and last X/Y
            // positions. Either way nothing is stored and tempGMode is cleared.
            if (tempGMode == G92) {
                if (thereIsAValueForX || thereIsAValueForY || thereIsAValueForZ  ) {
                    if (thereIsAValueForX)
                        if (valuesAreInInches) {
                            absoluteInchesX = valueX;
                            absoluteMMX = valueX * MM_PER_INCH;
                        } else {
                            absoluteInchesX = valueX / MM_PER_INCH;
                            absoluteMMX = valueX ;
                        }
                    if (thereIsAValueForY)
                        if (valuesAreInInches) {
                            absoluteInchesY = valueY;
                            absoluteMMY = valueY * MM_PER_INCH;
                        } else {
                            absoluteInchesY = valueY / MM_PER_INCH;
                            absoluteMMY = valueY;
                        }
                    if (thereIsAValueForZ)
                        if (valuesAreInInches) {
                            absoluteInchesZ = valueZ   ;
                            absoluteMMZ = valueZ * MM_PER_INCH;
                        } else {
                            absoluteInchesZ = valueZ / MM_PER_INCH;
                            absoluteMMZ = valueZ;
                        }
                } else {
                    absoluteInchesX=0.0;
                    absoluteInchesY=0.0;
                    absoluteInchesZ=0.0;
                    absoluteMMX=0.0;
                    absoluteMMY=0.0;
                    absoluteMMZ=0.0;
                    lastAbsoluteInchesX=0.0;
                    lastAbsoluteInchesY=0.0;
                    lastAbsoluteMMX=0.0;
                    lastAbsoluteMMY=0.0;
                }

                tempGMode = NO_G_MODE;
                return false;
            }

            // Any other last G word above 3, such as G20, G90, G17, G04 or 90.1, ends here without
            // a Movement; its modal change was already applied during parsing.
            if (tempGMode > G03) {
                tempGMode = NO_G_MODE;
                Log.e(TAG,"No GMode");
                return false;
            }




            motionStoredInMotionBuffer = true;


            Movement movement = new Movement();
            movement.ASCIIStringFromSerial = ASCIIStringFromSerial;

            // Feed is modal: a line without F reuses the last F.
            if (thereIsAValueForF) {
                movement.feedRate = valueF;
                currentFeedRate = valueF;
            } else {
                movement.feedRate = currentFeedRate;
            }


            // Plasma heights are not modal: each one is 0.0 unless its word is on this line.
            if (thereIsAValueForPI){
                movement.plasmaIgniteHeight = valueInMillimetersPI;
            }
            else {
                movement.plasmaIgniteHeight = 0.0;
            }
            if (thereIsAValueForPP){
                movement.plasmaPlungeHeight = valueInMillimetersPP;
            }
            else {
                movement.plasmaPlungeHeight = 0.0;
            }

            if (thereIsAValueForPC){
                movement.plasmaCutHeight = valueInMillimetersPC;
            }
            else {
                movement.plasmaCutHeight = 0.0;
            }

            // The stored mode is the modal motion mode; the torch branch below may override it
            // with G01.
            movement.gMode = (int) processorGMode;

            // X and Y bounds widen on every stored movement.
            movement.setX(absoluteMMX);
            if (absoluteMMX < minX)
                minX = absoluteMMX;
            if (absoluteMMX > maxX)
                maxX = absoluteMMX;

            movement.setY(absoluteMMY);
            if (absoluteMMY < minY)
                minY = absoluteMMY;
            if (absoluteMMY > maxY)
                maxY = absoluteMMY;





            // torch on/off comes from the Z axis or from the M codes
            if (thereIsAValueForZ && absoluteMMZ != lastAbsoluteMMZ || valueM == 7 || valueM == 8 || valueM == 3 || valueM == 5 || valueM == 15 || valueM == 16) {

                // The branch is entered on a Z change or on M3, M5, M7, M8, M15 or M16.
                if (parsePiercePointsUsingZAxis) {
                    // Z below 0 switches the torch on and forces the movement's Z to -25.4 and its
                    // mode to G01; Z above 0 switches it off with +25.4. Exactly 0 leads to no
                    // setZ call here.
                    if (absoluteMMZ < 0) {
                        piercePointsFound = true;
                        plasmaOn = true;
                        movement.setZ(-25.4);
                        movement.gMode = G01;
                    }
                    if (absoluteMMZ > 0) {
                        plasmaOn = false;
                        movement.setZ(25.4);
                        movement.gMode = G01;
                    }
                } else {
                    // M3, M7 and M15 switch the torch on and M5, M8 and M16 switch it off, with
                    // the same fixed Z and G01 overrides.
                    if ( (valueM == 7) || (valueM == 3) || (valueM == 15) ) {
                        piercePointsFound = true;
                        plasmaOn = true;
                        movement.setZ(-25.4);
                        movement.gMode = G01;
                    }
                    if ( (valueM == 8) || (valueM == 5) || (valueM == 16) ) {
                        plasmaOn = false;
                        movement.setZ(25.4);
                        movement.gMode = G01;
                    }
                }

                if (absoluteMMZ < minZ)
                    minZ = absoluteMMZ;
                if (absoluteMMZ > maxZ)
                    maxZ = absoluteMMZ;

                // Remembering the Z means a repeated equal Z does not re-enter this branch in
                // Z-axis mode.
                lastAbsoluteMMZ = absoluteMMZ;
                if (plasmaOn && plasmaOn != plasmaPreviousState) {

                }

            }

                else {
                    // Without a torch event the movement carries the line's Z, which is 0 when the
                    // line has no Z, because absoluteMMZ is cleared per line.
                    movement.setZ(absoluteMMZ);
                }


                if (processorGMode == G02 || processorGMode == G03) {

                    // For R arcs the centre is solved from the previous end point (mmXOld, mmYOld)
                    // to the new end. If the chord exceeds 2R beyond tolerance, ArcCenter returns
                    // (0,0) and that becomes the centre.
                    if (thereIsAValueForR) {
                        PointF p1 = new PointF((float) (mmXOld), (float) (mmYOld));
                        PointF p2 = new PointF((float) (absoluteMMX), (float) (absoluteMMY));
                        PointF center;
                        if (processorGMode == G02)
                            center = ArcCenter(p1, p2, mmR, CLOCKWISE);
                        else
                            center = ArcCenter(p1, p2, mmR, COUNTER_CLOCKWISE);

                        absoluteMMI = center.x;
                        absoluteInchesI = center.x / MM_PER_INCH;

                        absoluteMMJ = center.y;
                        absoluteInchesJ = center.y / MM_PER_INCH;

                    }
                    // Without I, J or R the centre defaults to the arc's start point.
                    if (thereIsAValueForI || thereIsAValueForR) {
                        movement.setI(absoluteMMI);
                    } else {
                        movement.setI(lastAbsoluteMMX);
                    }

                    if (thereIsAValueForJ || thereIsAValueForR) {
                        movement.setJ(absoluteMMJ);
                    } else {
                        movement.setJ(lastAbsoluteMMY);
                    }

                    // a full circle is stored as two half arcs through the opposite point
                    if ((thereIsAValueForI || thereIsAValueForJ || thereIsAValueForR) && absoluteMMX == lastAbsoluteMMX && absoluteMMY == lastAbsoluteMMY) {

                        // The clone ends at the point opposite the start across the centre: centre
                        // (10,0) with start and end (0,0) gives (20,0). It is added first, then
                        // the original completes the circle back to the start.
                        Movement movementClone = new Movement(movement);

                        movementClone.setX(absoluteMMI + (absoluteMMI - absoluteMMX));
                        movementClone.setY(absoluteMMJ + (absoluteMMJ - absoluteMMY));

                        MainActivity.addMovement(-1, movementClone);
                    }

                }

                MainActivity.addMovement(-1, movement);

                plasmaPreviousState = plasmaOn;
                lastAbsoluteInchesX = absoluteInchesX;
                lastAbsoluteInchesY = absoluteInchesY;
                lastAbsoluteMMX = absoluteMMX;
                lastAbsoluteMMY = absoluteMMY;

                mmXOld = absoluteMMX;
                mmYOld = absoluteMMY;
                mmZOld = absoluteMMZ;

                return true;
            }
        else {
            tempGMode = NO_G_MODE;
            return false;
        }

    }


    /**
     * Discards the message text and only clears per-line state.
     */
    void sendErrorMessageToHost(String errorMessage) {

        prepareProcessorForNewMotion();

    }



    /**
     * Runs at the start of each processMessage call: it clears per-line values and presence flags
     * and zeroes absoluteMMZ, while the modal fields and the X/Y position are kept.
     */
    private void prepareProcessorForNewMotion () {

        errorReadingFile = false;
        tempGMode = NO_G_MODE;

        absoluteMMZ = 0.0;

        valueX = 0.0;
        valueY = 0.0;
        valueZ = 0.0;
        valueI = 0.0;
        valueJ = 0.0;
        valueK = 0.0;
        valueR = 0.0;
        valueM = 0.0;

        thereIsAValueForX = false;
        thereIsAValueForY = false;
        thereIsAValueForZ = false;
        thereIsAValueForI = false;
        thereIsAValueForJ = false;
        thereIsAValueForK = false;
        thereIsAValueForR = false;
        thereIsAValueForP = false;
        thereIsAValueForPI = false;
        thereIsAValueForPP = false;
        thereIsAValueForPC = false;
        motionNeedsStoring = false;
        motionStoredInMotionBuffer = false;
    }


    /**
     * Finds the centre of an arc of the given radius from P1 to P2. For clockwise the ends are
     * swapped, so the solve is always counter-clockwise from T1 to T2. The centre lies |Radius|
     * from T1 along the chord direction turned left by atan(L2/L1), where L1 is half the chord and
     * L2 the distance from the chord midpoint to the centre. A negative radius turns right
     * instead, which gives the centre of the longer arc.
     */
    public PointF ArcCenter(PointF P1, PointF P2, double Radius, boolean Direction) {
        double AllowedError = 0.002;
        PointF Center = new PointF(0, 0);
        PointF T1, T2;

        if (Direction == CLOCKWISE) {
            T1 = new PointF(P2.x, P2.y);
            T2 = new PointF(P1.x, P1.y);
        } else {
            T1 = new PointF(P1.x, P1.y);
            T2 = new PointF(P2.x, P2.y);
        }

        double Angle = CalculateAngle(T1, T2);

        double L1 = PointDistance(T1, T2) / 2.0;
        double Diff = L1 - abs(Radius);

        // A chord longer than the diameter by more than AllowedError has no centre, and (0,0) is
        // returned. Within tolerance, the abs inside sqrt keeps L2 real when R is slightly short.
        if (abs(Radius) < L1 && Diff > AllowedError)
            return Center;

        double L2 = sqrt(abs(pow(Radius, 2) - pow(L1, 2)));

        double AdditionalAngle;
        // Coincident points give L1 of 0, and the added angle is then a quarter turn.
        if (L1 == 0.0f)
            AdditionalAngle = PI / 2;
        else
            AdditionalAngle = atan(L2 / L1);

        if (Radius < 0)
            Angle -= AdditionalAngle;
        else
            Angle += AdditionalAngle;

        // P1 (0,0), P2 (10,0), R 10 as G03: angle 0, L1 5, L2 8.66, added angle 60 degrees, centre
        // (5, 8.66). As G02 the ends swap, the angle is 180 plus 60 degrees, and the centre is (5,
        // -8.66).
        return new PointF((float) (T1.x + abs(Radius) * cos(Angle)), (float) (T1.y + abs(Radius) * sin(Angle)));

    }

    /**
     * Returns the direction from P1 to P2 in radians, counter-clockwise from +X, in the range 0 up
     * to 2π. The axis-aligned cases are handled first so no division by zero occurs.
     */
    public double CalculateAngle(PointF P1, PointF P2) {
        double Angle;
        // == compares object references, so distinct points with equal coordinates fall through to
        // the x-equal branch and give π/2.
        if (P1 == P2)
            return 0;

        if (P1.x == P2.x) {
            Angle = PI / 2;
            if (P1.y > P2.y)
                Angle += PI;
        } else if (P1.y == P2.y) {
            Angle = 0;
            if (P1.x > P2.x)
                Angle += PI;
        } else
        {
            // (0,0) to (-1,1): atan(1) is π/4, and P1 lies right of and below P2, so the result is
            // π - π/4 = 3π/4.
            Angle = atan(abs((P2.y - P1.y) / (P2.x - P1.x)));
            if (P1.x > P2.x && P1.y < P2.y)
                Angle = PI - Angle;
            else if (P1.x > P2.x && P1.y > P2.y)
                Angle += PI;
            else if (P1.x < P2.x && P1.y > P2.y)
                Angle = (2 * PI) - Angle;
        }

        return Angle;
    }

    /**
     * Straight-line distance, e.g. 5 between (0,0) and (3,4).
     */
    public double PointDistance(PointF P1, PointF P2)
    {
        return sqrt(pow(P2.x - P1.x, 2) + pow(P2.y - P1.y, 2));
    }

}
