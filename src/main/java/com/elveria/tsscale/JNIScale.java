package com.elveria.tsscale;

import com.elveria.tslog.TSLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Queue;

import serial.Serial;
import serial.Timeout;

/**
 * A library that provides methods to control scales.
 * <p/>
 * Library Version: 0.2.5
 *
 */
public class JNIScale extends Scale {

    public static String getLibraryLibraryVersion() {
        return SCALE_LIB_VER;
    }

    //region Communication
    private static final String SCALE_LIB_VER = "0.2.5";

    //region Property: lifecycle
    // singleton instance
    private static JNIScale mScale = null;
    private static String port = "/dev/ttyS3";

    /**
     * Get the Scale object with default serial port and baudrate.
     *
     * @return the instance of Scale
     */
    public static JNIScale getScale() {
        // The default port "/dev/ttyS3" and 9600 baud apply only when no instance exists yet.
        if (mScale == null) {
            mScale = new JNIScale();
        }
        return mScale;
    }

    /**
     * Get the Scale object with specified serial port and default baudrate.
     * This method is expected to be called for just at most once. Multiple calls
     * will have no effects to the previous instance.
     *
     * @param p path to the serial port
     * @return the instance of Scale
     */
    public static JNIScale getScale(String p) {
        // The static port is overwritten even when an instance already exists. In that case it
        // only affects the next instance created after deleteScale and the name logged when
        // closing.
        JNIScale.port = p;
        if (mScale == null) {
            mScale = new JNIScale();
        }
        return mScale;
    }

    /**
     * Get the Scale object with specified serial port and baudrate.
     * This method is expected to be called for just at most once. Multiple calls
     * will have no effects to the previous instance.
     *
     * @param p        path to the serial port
     * @param baudrate baudrate of the serial port
     * @return the instance of Scale
     */
    public static JNIScale getScale(String p, int baudrate) {
        // The port is overwritten as above. baudrate is used only when a new instance is created.
        JNIScale.port = p;
        if (mScale == null) {
            mScale = new JNIScale(baudrate);
        }
        return mScale;
    }
    TADReadThread readThread;
    TADWriteThread writeThread;

    /**
     * Default constructor for class Scale. Will call {@link #createScale(int) createScale}
     * method with baudrate of 9600.
     */
    private JNIScale() {
        createScale(9600);
    }

    /**
     * Alternate constructor for class Scale. Will call {@link #createScale(int) createScale}
     * method with specified baudrate.
     *
     * @param baudrate baudrate of the serial port
     */
    private JNIScale(int baudrate) {
        createScale(baudrate);
    }

    private int RCC_DATA_FLAG = 0;
    private int RIGHT_DATA_FLAG = 0;
    private int in_num = 0;
    private int ERR = 0;
    private boolean idle = true;
    private boolean ZeroFlag = false;
    private boolean StabFlag = false;
    private boolean TareFlag = false;
    private boolean open = true;
    private Serial mSerial;
    private Queue<TADMessage> writeQueue;
    private Queue<TADMessage> readQueue;
    private boolean timeout = false;

    /**
     * Called in class Scale constructor.
     *
     * @param baudrate baudrate of the serial port
     */
    private void createScale(int baudrate) {
        try {
            // If opening the port or starting a thread throws, the exception is only logged. When
            // the Builder fails, mSerial stays null and every command method returns its failure
            // value.
            mSerial = new Serial.Builder(port, baudrate).create();
            // The serial timeout is 30000 ms, i.e. 30 seconds.
            mSerial.setTimeout(Timeout.simpleTimeout(30000));

            TSLog.console(1, port + " has been opened.");

            // Each worker thread owns the queue returned by getQueue. Commands are offered to the
            // write thread's queue and replies are polled from the read thread's queue.
            readThread = new TADReadThread(mSerial);
            readThread.start();
            readQueue = readThread.getQueue();

            writeThread = new TADWriteThread(mSerial);
            writeThread.start();
            writeQueue = writeThread.getQueue();

            TSLog.console(3, "Scale Initialization Finished");

            // The first command sent starts the continuous weight stream, as
            // readWeightContinuous(0) does.
            writeQueue.offer(TADMessage.readWeightCommand(TADMessage.READ_WEIGHT_CONTINUOUS));

        } catch (Exception e) {
            TSLog.console(2, e.getMessage());
        }
    }

    public void deleteScale() {
        if (mSerial != null) {
            try {
                // Clears open and pauses 1 ms before stopping the worker threads. Both threads are
                // flagged to stop before they are interrupted, and the port is closed last.
                open = false;
                Thread.sleep(1L);
                writeThread.stopRunning();
                readThread.stopRunning();
                writeThread.interrupt();
                readThread.interrupt();
                mSerial.close();

                TSLog.console(2, port
                        + " 关闭成功！");
            } catch (Exception e) {
                TSLog.console(2, e.getMessage());
            }
            // mSerial is cleared even when closing threw. From then on every command method
            // returns its failure value.
            mSerial = null;
        }
        // Only this instance is dropped from the singleton slot, so an older instance that is
        // collected later leaves the current one open.
        if (mScale == this) {
            try {

                // Dropping the singleton makes the next getScale call build a new instance and
                // reopen the port.
                mScale = null;

            } catch (Exception e) {
                TSLog.console(2, e.getMessage());
            }
        }
    }
    //endregion

    //region Property: reading data
    /**
     * Read weight data constantly.
     *
     * @param mode one of 0, 1, 2, 3
     * @return whether the command is sent
     */
    public Boolean readWeightContinuous(int mode) {
        if (mode < TADMessage.READ_WEIGHT_CONTINUOUS || mode > TADMessage.READ_WEIGHT_STOP) {
            return false;
        }
        if (mScale == null || mSerial == null) {
            return false;
        }
        try {
            writeQueue.offer(TADMessage.readWeightCommand(mode));
        } catch (Exception e) {
            TSLog.console(5, e.getMessage());
        }
        return true;
    }

    /**
     * Get current weight loaded on the scale
     *
     * @return weight represented by String
     */
    public String getStringNet() {
        // "---ERR---" is returned both when the scale is closed and when no weight has been
        // decoded yet.
        if (mScale != null && mSerial != null) {
            if (TADScale.weight != null) {
                return TADScale.weight.getWeightString();
            } else {
                return "---ERR---";
            }
        } else {
            return "---ERR---";
        }
    }
    //endregion

    //region Commands
    /**
     * Tare the scale.
     *
     * @return success or not
     */
    public boolean tare() {
        String result = tareWithStringResult();
        // A one-character reply gives null, which is a successful tare.
        if ("".equals(result))
            return false;
        else return true;
    }

    /**
     * Tare the scale and return tared value after taring.
     *
     * @return tared value with unit
     */
    public String tareWithStringResult() {
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.tareCommand(TADMessage.TARE_STABLE_ONLY));
                // Read
                TADMessage msg;
                // Busy-waits on the read thread's queue with no time limit. The caller blocks
                // until some reply arrives, and whatever message is first in the queue is taken as
                // the reply to this command. Every command method below repeats this pattern.
                while ((msg = readQueue.poll()) == null)
                    ;
                // For tare, an empty reply means failure. Most setter commands below treat an
                // empty reply as success instead.
                if (msg.getDataLength() == 0) {
                    TSLog.console(3, "Tare Failed");
                    return "";
                }

                TSLog.console(3, "Tare Successfully");
                String rawStr = new String(msg.getParams());
                if (rawStr.length() == 1) {
                    return null;
                }
                // The reply ends with a two-character unit and everything before it is the number.
                // For "12.5kg" with decimalCount 2 this gives "12.5", "kg" and the pattern "0.00",
                // which formats to "12.50kg". A reply of exactly two characters leaves an empty
                // number, so Double.valueOf throws and the catch returns "".
                String rawNumStr = rawStr.substring(0, rawStr.length() - 2);
                TSLog.console(3, "Tared Value: " + rawNumStr);
                String rawUnitStr = rawStr.substring(rawStr.length() - 2,
                        rawStr.length());
                TSLog.console(3, "Tared Unit: " + rawUnitStr);
                String netWeight = formatDecimals(Double.valueOf(rawNumStr));
                TSLog.console(3, "Tared Value: " + netWeight
                        + rawUnitStr);
                return netWeight + rawUnitStr;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Zero the scale
     *
     * @return success or not
     */
    public boolean zero() {
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.zeroCommand(TADMessage.ZERO_STABLE_ONLY));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                // For zero and the setters, an empty reply means the scale accepted the command.
                // Any payload is treated as failure.
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Zero Failed");
                    return false;
                }
                TSLog.console(3, "Zero Successfully");

                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Set scale range.
     *
     * @param rangeindex one of 0, 1, 2
     * @return success or not
     */
    public boolean setScaleMode(int rangeindex) {
        // Ranges are checked before the open-state check, so an out-of-range index returns false
        // without sending anything.
        if (rangeindex < TADMessage.RANGE_MODE_SINGLE
                || rangeindex > TADMessage.RANGE_MODE_DUAL_RANGE) {
            return false;
        }
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.setRangeCommand(rangeindex));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Set Mode Failed");
                    return false;
                }
                TSLog.console(3, "Set Mode Successfully");
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Set the first division number.
     *
     * @param value division index, one of 0, 1, 2, 3, 4
     * @return success or not
     */
    public boolean setFdnPtr(int value) {
        if (value < TADMessage.DIVISION_1_1 || value > TADMessage.DIVISION_1_20) {
            return false;
        }
        if (mScale != null && mSerial != null) {
            try {
                idle = false;
                writeQueue.offer(TADMessage.setDivision1(value));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Set Division 1 Failed");
                    return false;
                }
                TSLog.console(3, "Set Division 1 Successfully");
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Set the second division number.
     *
     * @param value division index, one of 0, 1, 2, 3, 4
     * @return success or not
     */
    public boolean setBigFdnPtr(int value) {
        if (value < TADMessage.DIVISION_2_1 || value > TADMessage.DIVISION_2_20) {
            return false;
        }
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.setDivision2(value));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Set Division 2 Failed");
                    return false;
                }
                TSLog.console(3, "Set Division 2 Successfully");
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Set decimal count of the scale.
     *
     * @param value decimal count of the scale, one of 0, 1, 2, 3, 4
     * @return success or not
     */
    public boolean setMainUnitDeci(int value) {
        if (value < TADMessage.DECIMAL_0 || value > TADMessage.DECIMAL_4) {
            return false;
        }
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.setDecimalCommand(value));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Set Decimal Failed");
                    return false;
                }
                TSLog.console(3, "Set Decimal Successfully");
                // decimalCount changes only after the scale acknowledges. It sets how many
                // decimals tareWithStringResult, getStringTare and pretare print.
                TADScale.decimalCount = value;
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Set zero tracking range
     *
     * @param rangeIndex one of 0, 1, 2, 3
     * @return success or not
     */
    public boolean setZeroTrackPtr(int rangeIndex) {
        if (rangeIndex < 0 || rangeIndex > 3) {
            return false;
        }
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.setZeroTracking(rangeIndex));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Set Zero Tracking Failed");
                    return false;
                }
                TSLog.console(3, "Set Zero Tracking Successfully");
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Manual Zero Range
     *
     * @param rangeIndex one of 1, 2, 3, 4, 5
     * @return success or not
     */
    public boolean setManualZeroRangePtr(int rangeIndex) {
        // Unlike the other index setters, this range starts at 1, so 0 is rejected.
        if (rangeIndex < 1 || rangeIndex > 5) {
            return false;
        }
        if (mScale != null && mSerial != null) {
            try {
                idle = false;
                writeQueue.offer(TADMessage.setManualZeroRange(rangeIndex));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Set Manual Zero Range Failed");
                    return false;
                }
                TSLog.console(3, "Set Manual Zero Range Successfully");
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Auto Zero Range
     *
     * @param rangeIndex one of 1, 2, 3, 4, 5
     * @return success or not
     */
    public boolean setAutoZeroRangePtr(int rangeIndex) {
        if (rangeIndex < 1 || rangeIndex > 5) {
            return false;
        }
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.setAutoZeroRange(rangeIndex));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Set Auto Zero Range Failed");
                    return false;
                }
                TSLog.console(3, "Set Auto Zero Range Successfully");
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Set Zero Calibration without Weights
     *
     * @return success or not
     */
    public boolean setZeroPoint() {
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.calibrateZero());
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Set Calibrate Zero Failed");
                    return false;
                }
                TSLog.console(3, "Set Calibrate Zero Successfully");
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Calibrate scale with weights.
     *
     * @param weight positive float value

     * @return success or not
     */
    public boolean setCalibration(float weight) {
        // Zero and negative weights are rejected before anything is sent.
        if (weight <= 0) {
            return false;
        }
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.calibrateWeight(weight));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Set Calibrate Zero Failed");
                    return false;
                }
                TSLog.console(3, "Set Calibrate Zero Successfully");
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Set Max Range
     *
     * @param weight positive maximum weight
     * @return success or not
     */
    public boolean setMaxRange(int weight) {
        if (weight <= 0) {
            return false;
        }
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.setMaximum(weight));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Set Maximum Failed");
                    return false;
                }
                TSLog.console(3, "Set Maximum Successfully");
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Set the first range.
     *
     * @param weight positive weight of the first range
     * @return success or not
     */
    public boolean setFirstRange(int weight) {
        if (weight <= 0) {
            return false;
        }
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.setRange1(weight));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Set Range 1 Failed");
                    return false;
                }
                TSLog.console(3, "Set Range 1 Successfully");
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Gets the stable flag
     *
     * @return whether the scale is stable
     */
    public boolean getStabFlag() {
        return TADScale.isStable;
    }

    /**
     * Get tare flag
     * @return whether the weight has been tared
     */
    public boolean getTareFlag() {
        return TADScale.isTared;
    }
    /**
     * Get zero flag
     * @return whether the scale is at zero
     */
    public boolean getZeroFlag() {
        return TADScale.isZero;
    }

    /**
     * Read the version code of the scale
     *
     * @return version code
     */
    public String getScaleVersion() {
        if (mScale != null && mSerial != null) {
            try {
                idle = false;
                writeQueue.offer(
                        TADMessage.checkVersionNumberCommand(TADMessage.CHECK_VERSION_NONE));
                TADMessage msg = null;
                while ((msg = readQueue.poll()) == null) ;
                // The version is the raw params decoded with the platform's default charset.
                // "unknown" is returned only when the scale is closed or on an exception.
                return new String(msg.getParams());
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return "unknown";
            }
        } else {
            return "unknown";
        }
    }

    private boolean setUnit(int unit) {
        return false;
    }

    private boolean setStringUnit(String unit) {
        return false;
    }

    private boolean setMainUnit(int unit) {
        return false;
    }

    private boolean setMainUnitFull(float value) {
        return false;
    }

    private boolean setMainUnitMidFull(float value) {
        return false;
    }

    private boolean saveLinearCalibration(int point_number, int[] value, float weight) {
        return false;
    }

    private boolean saveNormalCalibration(int point_number, int value, float weight) {
        return false;
    }

    private int getAutoZeroRangePtr() {
        return 0;
    }

    private int getManualZeroRangePtr() {
        return 0;
    }
    /**
     * Read internal count
     *
     * @return internal count
     */
    public int getInternalCount() {
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.getInternalCount());
                // Read
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() == 0) {
                    TSLog.console(3, "Read Internal Count Failed");
                    return -1;
                }

                TSLog.console(3, "Read Internal Count Successfully");
                String rawStr = new String(msg.getParams());
                // Non-numeric text makes Integer.valueOf throw, and the catch returns -1. That is
                // the same value as for an empty reply or a closed scale.
                int internalCount = Integer.valueOf(rawStr);
                TSLog.console(3, "Internal Count: " + internalCount);
                return internalCount;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Read Tare value
     */
    public String getStringTare() {
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.tareCommand(TADMessage.TARE_READ));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() == 0) {
                    TSLog.console(3, "Get Tare Failed");
                    return "";
                }
                TSLog.console(3, "Get Tare Value Successfully");
                String rawStr = new String(msg.getParams());
                // Uses the same number-plus-two-character-unit layout as the tare reply. With no
                // length check, a reply shorter than two characters makes substring throw, and the
                // method returns "".
                String rawNumStr = rawStr.substring(0, rawStr.length() - 2);
                TSLog.console(3, "Tared Value: " + rawNumStr);
                String rawUnitStr = rawStr.substring(rawStr.length() - 2,
                        rawStr.length());
                TSLog.console(3, "Tared Unit: " + rawUnitStr);
                String netWeightStr = formatDecimals(Double.valueOf(rawNumStr));
                TSLog.console(3, "Get Tared Value: " + netWeightStr
                        + rawUnitStr);
                return netWeightStr + rawUnitStr;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return "";
            }
        } else {
            return "";
        }
    }

    public String voltage() {
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.voltageCommand(TADMessage.VOLTAGE_START));
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
            }
        }
        return "";
    }

    /**
     * Set Crc to open status
     */
    public void crcOpen() {
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.crcCommand(TADMessage.CRC_OPEN));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    return;
                }
                // CRC mode is recorded only after an empty reply. A non-empty reply leaves crcFlag
                // unchanged.
                TADMessage.crcFlag = true;
                getInternalCount();

            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Set Crc to close status
     */
    public void crcClose() {
        if (mScale != null && mSerial != null) {
            try {

                writeQueue.offer(TADMessage.crcCommand(TADMessage.CRC_CLOSE));
                // Both flags are set as soon as the command is queued, before any reply is
                // checked.
                TADMessage.crcCloseFlag = true;
                TADWeight.crcCloseTareFlag = true;
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    return;
                }
                TSLog.console(3, "Crc Close Successfully");
                TADMessage.crcFlag = false;

            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Clear tare.
     *
     * @return success or not
     */
    public boolean clearTare() {
        if (mScale != null && mSerial != null) {

            try {
                writeQueue.offer(TADMessage.tareCommand(TADMessage.TARE_CLEAR));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Tare Cleared Failed");
                    return false;
                }
                TSLog.console(3, "Tare Cleared Successfully");
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Formats a value with TADScale.decimalCount decimals, e.g. "1.500" for 1.5 with 3. The point
     * is kept whatever the device's locale, so getFloatTare and getFloatGross can parse the text.
     */
    private static String formatDecimals(double value) {
        String decimalCountStr = "";
        for (int i = 0; i < TADScale.decimalCount; i++) {
            decimalCountStr += "0";
        }
        DecimalFormat df = new DecimalFormat("0." + decimalCountStr,
                DecimalFormatSymbols.getInstance(Locale.ROOT));
        return df.format(value);
    }

    /**
     * The shown weight while no tare is set, else the net weight plus the scale's tare, with
     * TADScale.decimalCount decimals and the unit.
     */
    private String getStringGross() {
        String unitStr = getStringUnit();
        double gross = Double.parseDouble(getStringNet().replace(unitStr, ""));
        if (TADScale.isTared) {
            gross += getFloatTare();
        }
        return formatDecimals(gross) + unitStr;
    }

    /**
     * Get the weight value after taring.
     *
     * @return float value of the net weight in its current unit
     * @throws NumberFormatException if the current weight is not a valid number
     */
    public float getFloatNet() {
        if (!TADScale.weight.isValidWeight()) {
            throw new NumberFormatException();
        } else {
            return (float) TADScale.weight.getWeightInUnit(TADScale.weight.getUnit());
        }
    }

    /**
     * Get the tare value of the weight.
     *
     * @return float value of tare
     */
    public float getFloatTare() {
        String tareStr = getStringTare();
        // Strips "KG" in any letter case and all spaces before parsing, so "1.50 kg" gives 1.5. A
        // failed read returns "", and parseFloat then throws NumberFormatException.
        return Float.parseFloat(tareStr.toUpperCase().replace("KG", "").replace(" ", ""));
    }

    public float getFloatGross() {
        String grossStr = getStringGross();
        return Float.parseFloat(grossStr.toUpperCase().replace("KG", "").replace(" ", ""));
    }

    /**
     * Sets the gravity acceleration for current region.
     *
     * @param value double value of gravity acceleration (9.50-10.00)
     * @return success or not
     */
    public boolean setGravityAcceleration(double value) {
        // Accepts 9.50 to 10.00 inclusive. Any value outside that returns false without sending.
        if (value < 9.50 || value > 10) {
            return false;
        }
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.setGravityAcceleration(value));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Set Gravity Acceleration Failed");
                    return false;
                }
                TSLog.console(3, "Set Gravity Acceleration Successfully");
                return true;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Pre-sets a tare weight. An empty reply means success. The result is "" on failure, on an
     * exception, or when the scale is closed.
     */
    public String pretare(double tareWeight) {
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.pretareCommand(tareWeight));
                // Read
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                if (msg.getDataLength() != 0) {
                    TSLog.console(3, "Pretare Failed");
                    return "";
                }
                TSLog.console(3, "Pretare Successfully");
                // The returned text is built from tareWeight itself, not from the reply. With
                // decimalCount 3, 1.5 gives "1.500" followed by the unit string of the last
                // decoded weight.
                String tareWeightStr = formatDecimals(tareWeight);
                String unitStr = TADScale.weight.getUnitString();
                return tareWeightStr + unitStr;
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return "";
            }
        } else {
            return "";
        }
    }

    private int getUnit() {
        return 0;
    }

    public String getStringUnit() {
        return TADScale.weight.getUnitString();
    }

    /**
     * Specify scale to send scale data
     *
     * @param scalePositionIndex one of 0, 1, 2
     * @return success or not
     */
    public boolean receiveWeightDataFrom(int scalePositionIndex) {
        if (scalePositionIndex < TADMessage.SCALE_SWITCH_MAIN_ONLY
                || scalePositionIndex > TADMessage.SCALE_SWITCH_DUAL) {
            return false;
        }
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.scaleSwitchCommand(scalePositionIndex));
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
    //endregion

    //region Parameters
    private final int PARAMS_LENGTH = 36;
    /**
     * Offsets into the 36-byte parameter reply. The single-byte fields sit at indexes 1, 25, 27,
     * 29, 31, 33 and 35. The two maxima each take PARAMS_WEIGHT_LENGTH bytes, starting at 3 and
     * 14.
     */
    private final int PARAMS_WEIGHT_LENGTH = 10;
    private final int INDEX_MODE = 1;
    private final int INDEX_MAX_1 = 3;
    private final int INDEX_MAX_2 = 14;
    private final int INDEX_DECIMAL = 25;
    private final int INDEX_DIV_1 = 27;
    private final int INDEX_DIV_2 = 29;
    private final int INDEX_ZERO_TRACKING = 31;
    private final int INDEX_INIT_ZERO = 33;
    private final int INDEX_SEMI_AUTO_ZERO = 35;

    /**
     * Read some parameters from the scale.
     *
     * @return {@link com.elveria.tsscale.ScaleSettings}
     */
    public ScaleSettings readParameters() {
        ScaleSettings settings = new ScaleSettings();
        byte[] rawData = null;
        if (mScale != null && mSerial != null) {
            try {
                writeQueue.offer(TADMessage.readParamsCommand(TADMessage.READ_PARAMS));
                TADMessage msg;
                while ((msg = readQueue.poll()) == null)
                    ;
                rawData = msg.getParams();
            } catch (Exception e) {
                TSLog.console(5, e.getMessage());
                return null;
            }
        } else {
            return null;
        }
        // A reply of any length other than 36 bytes yields an empty ScaleSettings rather than
        // null. Null is returned only when the scale is closed or when sending or polling throws.
        if (rawData == null || rawData.length != PARAMS_LENGTH) {
            return settings;
        }
        TSLog.console(1, printHexString(rawData));
        // mode
        int mode = rawData[INDEX_MODE];
        // max1
        byte[] max1Bytes = new byte[PARAMS_WEIGHT_LENGTH];
        // Bytes 3 to 12 hold the first maximum as ASCII text padded with spaces. Bytes 14 to 23
        // hold the second.
        System.arraycopy(rawData, INDEX_MAX_1, max1Bytes, 0, PARAMS_WEIGHT_LENGTH);
        // The trimmed text goes through Double and back, so "     30.00" becomes "30.0". This
        // parsing is outside the try, so non-numeric text throws NumberFormatException to the
        // caller.
        String max1 = String.valueOf(Double.valueOf(new String(max1Bytes).trim()));
        // max2
        byte[] max2Bytes = new byte[PARAMS_WEIGHT_LENGTH];
        System.arraycopy(rawData, INDEX_MAX_2, max2Bytes, 0, PARAMS_WEIGHT_LENGTH);
        String max2 = String.valueOf(Double.valueOf(new String(max2Bytes).trim()));
        // decimal
        int decimal = rawData[INDEX_DECIMAL];
        // div1
        int div1 = rawData[INDEX_DIV_1];
        // div2
        int div2 = rawData[INDEX_DIV_2];
        // zero tracking
        int zeroTracking = rawData[INDEX_ZERO_TRACKING];
        // init zero
        int initZero = rawData[INDEX_INIT_ZERO];
        // semi auto
        int semiAutoZero = rawData[INDEX_SEMI_AUTO_ZERO];
        // Each single-byte field is a signed byte widened to int, so a raw value of 0x80 or above
        // arrives negative.
        settings.setMode(mode);
        settings.setMax1(max1);
        settings.setMax2(max2);
        settings.setDiv1(div1);
        settings.setDiv2(div2);
        settings.setDecimal(decimal);
        settings.setZeroTracking(zeroTracking);
        settings.setInitZero(initZero);
        settings.setSemiAutoZero(semiAutoZero);
        return settings;
    }

    /**
     * Get fdnptr
     *
     * @return fdnptr
     */
    private int getFdnPtr() {
        return 0;
    }

    private int getBigFdnPtr() {
        return 0;
    }

    private int getMainUnitDeci() {
        return 0;
    }

    private int getMainUnit() {
        return 0;
    }

    private float getMainUnitFull() {
        return 0;
    }

    private float getMainUnitMidFull() {
        return 0;
    }

    /**
     * Get zero track sqr value.
     *
     * @return value of ZeroTrackPtr
     */
    private int getZeroTrackPtr() {
        return 0;
    }
    //endregion

    //region Misc
    private TADCallback callback = null;

    public boolean setCallback(TADCallback cb) {
        // Only the first non-null callback is kept, and later calls return false without touching
        // the read thread. Passing null while none is set returns true but leaves the slot open.
        // A scale whose port failed to open has no read thread and refuses the callback.
        if (callback == null && readThread != null) {
            callback = cb;
            readThread.setCallback(callback);
            return true;
        }
        return false;
    }

    /**
     * 设置快速稳定显示的次数
     *
     * @param count 进行稳定判断时所用的采集数据的组数
     */
    public void setQuickStableCount(int count) {
        // The count is handed straight to the read thread, which uses it when judging stability.
        if (readThread != null) {
            readThread.setQuickStableCount(count);
        }
    }
    //endregion

    //region Private functions
    private byte[] subBytes(byte[] src, int begin, int count) {
        // arraycopy throws IndexOutOfBoundsException when begin plus count exceeds src.length, or
        // when either is negative.
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    /**
     * Computes a 16-bit CRC over the first len_crc bytes, most significant bit first. It uses
     * polynomial 0x1021, start value 0 and no final XOR, which is the CRC-16/XMODEM form. For the
     * ASCII bytes "123456789" it yields 0x31C3. len_crc must not exceed chr.length.
     */
    private short calc_crc(byte[] chr, int len_crc) {
        short crc, current, z, j;
        crc = 0;
        for (z = 0; z < len_crc; z++) {
            // Shifting the byte left by 8 puts its top bit at bit 15. The cast to short drops the
            // sign-extended bits above that, so a negative byte such as 0x80 still gives 0x8000.
            current = (short) (chr[z] << 8);
            for (j = 0; j < 8; j++) {
                // A negative short means bit 15 of crc XOR data is set. That is, a one is about to
                // be shifted out, which is exactly when the polynomial is applied.
                if ((short) (crc ^ current) < 0)
                    crc = (short) ((crc << 1) ^ 0x1021);
                else
                    crc = (short) (crc << 1);
                current = (short) (current << 1);
            }
        }
        return crc;
    }

    /**
     * 读取byte数组指定起始位，指定长度的ASCII字符串
     *
     * @param dataBytes source bytes
     * @param offset    start index
     * @param dataLen   number of bytes to read
     * @return the decoded string, or null on invalid arguments
     */
    private String bytesToAscii(byte[] dataBytes, int offset, int dataLen) {
        // Returns null for null or empty input, a negative offset, or a length of zero or less.
        if ((dataBytes == null) || (dataBytes.length == 0) || (offset < 0)
                || (dataLen <= 0)) {
            return null;
        }
        // Also returns null when the range runs past the end. On a 36-byte array, offset 30 with
        // length 10 fails because only 6 bytes remain.
        if ((offset >= dataBytes.length) || (dataBytes.length - offset < dataLen)) {
            return null;
        }
        String asciiStr = null;
        byte[] data = new byte[dataLen];
        System.arraycopy(dataBytes, offset, data, 0, dataLen);
        try {
            // ISO 8859-1 maps each byte to exactly one char, so the string length equals dataLen.
            asciiStr = new String(data, "ISO8859-1");
        } catch (Exception e) {
            TSLog.console(2, e.getMessage());
        }
        return asciiStr;
    }

    /**
     * 打印16进制数据
     *
     * @param bArray bytes to format
     * @return hex string, each byte followed by a space
     */
    private String printHexString(byte[] bArray) {
        String result = "";
        for (int i = 0; i < bArray.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 prints "ff" rather than
            // "ffffffff". Single hex digits get a leading zero, so {0x0A, -1} gives "0a ff ".
            String sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() == 1)
                sTemp = '0' + sTemp;
            result += sTemp + " ";
        }
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the port and threads if this instance is collected. While mScale still refers to
        // it, the instance stays reachable.
        super.finalize();
        deleteScale();
    }
    //endregion
}
//endregion
