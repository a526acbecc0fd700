/*
 * Reads framed responses from a serial port one byte at a time on its own thread and routes them
 * by type. Each frame is two header bytes, a bitmask, a type byte, a length byte and that many
 * data bytes. Weight frames are parsed into a TADWeight, stored in TADScale's static fields and
 * reported through the callback. Voltage, calibration and zero frames go to the callback or
 * CommonStatus. Any other type is checked against a two-byte checksum and put on a concurrent
 * queue that other code drains through getQueue. Set the callback first, or weight readings update
 * TADScale but are never reported.
 */
package com.elveria.tsscale;

import android.annotation.SuppressLint;

import com.elveria.tslog.TSLog;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import serial.PortNotOpenedException;
import serial.Serial;
import serial.SerialException;
import serial.SerialIOException;

class TADReadThread extends Thread{

    /**
     * Default number of consecutive repeats of the same gram weight needed before onQuickStable
     * fires; setQuickStableCount replaces it.
     */
    private final int DEFAULT_QUICK_STABLE_COUNT = 3;
    private final int MAX_BUFFER_LENGTH = 0;
    private final int CHECKSUM_LENGTH = 2;

    private Serial sp;
    private TADCallback callback;
    private volatile boolean isRunning;
    /**
     * Holds checksum-verified responses of types not handled in run; it is concurrent because this
     * thread offers to it while the holder of getQueue polls from another thread.
     */
    private Queue<TADMessage> queue;
    private int quickStableCount;
    /**
     * repeatCount, prevWeight and quickStableFlag carry quick-stable detection across loop passes
     * and are changed only by run after construction.
     */
    private int repeatCount;
    private double prevWeight;
    private boolean quickStableFlag;

    public TADReadThread(Serial sp) {
        repeatCount = 0;
        prevWeight = 0.0;
        quickStableFlag = false;
        quickStableCount = DEFAULT_QUICK_STABLE_COUNT;
        isRunning = true;
        queue = new ConcurrentLinkedQueue<TADMessage>();

        this.sp = sp;
    }

    @Override
    public synchronized void start() {
        super.start();
        isRunning = true;
    }

    @SuppressLint("LongLogTag")
    @Override
    public void run() {
        super.run();

        TSLog.console(3, "Read Thread Starting...");

        byte[] oneByte = new byte[1];
        long currentTime = 0;
        long lastUpdatedTime = 0;

        // Serial errors are logged inside the loop and reading resumes, so only stopRunning or an
        // interrupt ends it; both are checked once per pass.
        while(isRunning&&!isInterrupted()){

            try {


                // Bytes are discarded until one matches the first header byte, which lets the
                // stream resynchronise after noise or a partial frame.
                sp.read(oneByte, 0, 1);


                //check the first header byte
                if(oneByte[0] == TADMessage.RESPONSE_HEADER[0]) {


                    sp.read(oneByte, 0, 1);

                    //check the second header byte
                    if(oneByte[0] != TADMessage.RESPONSE_HEADER[1])
                        continue;

                    sp.read(oneByte, 0, 1);
                    byte bitmask = oneByte[0];
                    sp.read(oneByte, 0, 1);
                    byte type = oneByte[0];
                    sp.read(oneByte, 0, 1);
                    byte dataLength = oneByte[0];

                    // The length is a signed Java byte, so values 128 to 255 read as negative and
                    // the frame is dropped rather than used as an array size.
                    if(dataLength < 0)
                        continue;

                    byte[] data = new byte[dataLength];
                    sp.read(data, 0, dataLength);
                    byte[] checksum = null;
                    TADMessage msg = new TADMessage(TADMessage.RESPONSE_HEADER, bitmask, type, data);

                    //message is a weight message
                    if((type == TADMessage.TYPE_READ_WEIGHT) && (dataLength != 0)) {

                        TSLog.console(2, "Weight Received: " + msg.toString());

                        /*Parse weight data */
                        final String weightString = new String(data);
                        /*
                            format: stable,tared:weight
                            weight part is sign, 7-char value and 2-char unit
                         */


                        try{
                            // Expected text is status, a colon, then the weight field, as in
                            // "ST,GS:+012.345kg"; a missing colon or comma throws, and the outer
                            // catch logs it and drops the frame.
                            String tmpStr[] = weightString.split(":");
                            final String statusInfo = tmpStr[0];
                            final String weightInfo = tmpStr[1];

                            String statusStr [] = statusInfo.split(",");

                            String isStable = statusStr[0];

                            TSLog.console(1, "isStable: "+isStable);

                            String isTared = statusStr[1];
                            TSLog.console(1, "isTared: "+isTared);

                            //skip messages too short to hold sign, value and unit
                            if(weightInfo.length() < 10)
                                continue;

                            // Fixed columns: index 0 is the sign, 1 to 7 the value, 8 and 9 the
                            // unit, so "+012.345kg" gives "+", "012.345" and "kg".
                            String sign = weightInfo.substring(0, 1);
                            TSLog.console(1, "Sign: "+sign);

                            String weightValue = weightInfo.substring(1,8);
                            TSLog.console(1, "Weight: "+weightValue);

                            String weightUnit = weightInfo.substring(8,10);
                            TSLog.console(1, "WeightUnit: "+weightUnit);

                            //count the digits after the decimal point
                            try{
                                // The dot is a character class because split takes a regex;
                                // "012.345" gives 3, while a value with no dot throws, is caught,
                                // and leaves the previous decimalCount.
                                String weightDeci [] = weightValue.split("[.]");
                                TADScale.decimalCount = weightDeci[1].length();
                                TSLog.console(1, "DeciNum : " + TADScale.decimalCount);
                            }catch (ArrayIndexOutOfBoundsException e){
                                e.printStackTrace();
                            }

                            // A bad number or a unit not in TADWeight's table still yields an
                            // invalid TADWeight.
                            final TADWeight weight = new TADWeight(sign, isStable, isTared, weightValue, weightUnit);



                            TSLog.console(1, "Receive Weight: " + weight.getWeightString());

                            /*Update scale information*/
                            TADScale.platform = (bitmask >> 5) & 0x1;
                            // These statics are the shared scale state that TADScale's getters
                            // return; they are written even when no callback is set.
                            TADScale.weight = weight;
                            TADScale.isStable = weight.isStable();
                            TADScale.isTared = weight.isTared();
                            TADScale.isZero = weight.isZero();

                            if(callback == null){
                                TSLog.console(3, "callback null");

                            }else {
                                /*Update weight info to outside if time has passed since last update*/
                                if (Math.abs(System.currentTimeMillis() - lastUpdatedTime) > 0) {

                                    // The guard compares against the last update time in
                                    // milliseconds, so a second weight frame within the same
                                    // millisecond is not reported; the first frame always passes
                                    // because lastUpdatedTime starts at 0.
                                    callback.onWeightUpdate(TADScale.weight, TADScale.isStable, TADScale.isTared, TADScale.isZero);
                                    lastUpdatedTime = System.currentTimeMillis();
                                }

                                /*Spot weight stable early so response can be faster*/
                                double tmpWeight = TADScale.weight.getWeightInGram();

                                // A new gram weight resets the count and rearms the flag, and each
                                // identical reading adds one. With the default of 3, readings 120,
                                // 120, 120, 120 give counts 0, 1, 2, 3, so onQuickStable fires on
                                // the fourth and not again until the weight changes. prevWeight
                                // starts at 0.0, so an initial zero reading already counts as a
                                // repeat.
                                if (prevWeight != tmpWeight) {
                                    prevWeight = tmpWeight;
                                    quickStableFlag = false;
                                    repeatCount = 0;
                                } else {
                                    ++repeatCount;
                                }

                                if (quickStableFlag == false && repeatCount >= quickStableCount) {
                                    quickStableFlag = true;
                                    callback.onQuickStable();
                                }
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            TSLog.console(5, e.getMessage());
                        }
                        // Weight frames end here whether parsing succeeded or not; no checksum
                        // bytes are read for them.
                        continue;
                    } else if((type == TADMessage.TYPE_VOLTAGE) && (dataLength != 0)){

                        //voltage message
                        byte params[] = msg.getParams();
                        // Assigning a byte to int sign-extends it, so a params byte above 127
                        // reaches onVoltageUpdate as a negative value.
                        int value = params[0];
                        if (callback != null) {
                            callback.onVoltageUpdate(value);
                        }

                        continue;

                    }else if((type == TADMessage.TYPE_CALIBRATION_EVENT) && (dataLength != 0)) {
                        // With no callback set the frame is only logged; control then falls out of
                        // the type checks and the loop starts over.
                        if (callback == null) {
                            TSLog.console(4, "Callback is not setup yet.");
                        } else {
                            //Calibration message: calibration switch is pressed
                            TSLog.console(3, "Calibration Received: " + msg.toString());
                            callback.onCalibrationSwitchEvent();
                            continue;

                        }

                    }else if((type == TADMessage.TYPE_IS_ZERO) && dataLength != 0) {
                        byte params[] = msg.getParams();
                        int value = params[0];
                        // Only a first params byte of exactly 1 sets the zero status; any other
                        // value clears it.
                        if (value == 1) {
                            CommonStatus.setZeroStatus(true);
                        } else {
                            CommonStatus.setZeroStatus(false);
                        }
                        continue;
                    }else{


                        // Only the remaining message types have a checksum read here; a mismatch
                        // drops the frame, and the next pass hunts for a header again.
                        checksum = new byte[CHECKSUM_LENGTH];
                        sp.read(checksum, 0, CHECKSUM_LENGTH);

                        if (!Arrays.equals(msg.getChecksum(), checksum)) {
                            TSLog.console(3, "Incorrect checksum. Message is ignored.");
                            continue;
                        }
                        TSLog.console(3, "Response Received: " + msg.toString());
                        queue.offer(msg);

                    }

                }
            }catch (PortNotOpenedException e) {
                TSLog.console(5, e.getMessage());
            } catch (SerialIOException e) {
                TSLog.console(5, e.getMessage());
            } catch (SerialException e) {
                TSLog.console(5, e.getMessage());
            } catch (NegativeArraySizeException e) {
                TSLog.console(5, e.getMessage());

            }

        }


        TSLog.console(3, "Read Thread Ended.");
    }

    private boolean processMessage(){
        return true;
    }

    /**
     * Only clears the volatile flag; run exits after its current pass.
     */
    void stopRunning() {
        TSLog.console(3, "Read Thread Stopping.");
        isRunning = false;
    }

    void setCallback(TADCallback cb) {
        callback = cb;
    }

    /**
     * A count of 0 fires onQuickStable on the first reading after every weight change, since
     * repeatCount is reset to 0 there.
     */
    void setQuickStableCount(int count) {
        quickStableCount = count;
    }

    Queue<TADMessage> getQueue() {
        return queue;
    }
}
