/*
 * Sends queued TADMessage frames to the serial port on its own thread. Every 50 ms it takes at
 * most one message from a concurrent queue, converts it with toByteArray and writes it. Other
 * threads add messages through getQueue and end the loop with stopRunning or an interrupt.
 */
package com.elveria.tsscale;

import com.elveria.tslog.TSLog;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import serial.Serial;
import serial.SerialIOException;

class TADWriteThread extends Thread{

    private Serial sp;

    private volatile boolean isRunning = false;
    private Queue<TADMessage> queue;

    /**
     * Pause per loop pass; with one message per pass, output is capped at about 20 messages per
     * second.
     */
    private static final int WRITE_THREAD_DELAY = 50;//in ms

    TADWriteThread(Serial sp) {
        isRunning = true;
        queue = new ConcurrentLinkedQueue<TADMessage>();

        this.sp = sp;
    }

    @Override
    public synchronized void start() {
        super.start();
        isRunning = true;
    }

    @Override
    public void run() {
        super.run();

        TSLog.console(3, "Write Thread Starting...");

        TADMessage msg = null;

        while(isRunning&&!isInterrupted()){
            try {
                Thread.sleep(WRITE_THREAD_DELAY);
            } catch (InterruptedException e) {
                // Catching the interrupt clears the interrupted flag; it is set again so that the
                // loop's check ends the thread.
                e.printStackTrace();
                interrupt();
            }

            msg = queue.poll();

            if(msg != null) {
                TSLog.console(2, msg.toHexString());

                byte[] msgBytes = msg.toByteArray();

                try {
                    // A failed write is logged and the message is not retried, because it was
                    // already removed from the queue.
                    sp.write(msgBytes, msgBytes.length);

                } catch (SerialIOException e) {
                    TSLog.console(5, "Serial Port Write Failed.");
                }
            }
        }

        TSLog.console(3, "Write Thread Ended...");
    }

    void stopRunning() {
        TSLog.console(3, "Write Thread Stopping.");
        isRunning = false;
    }

    Queue<TADMessage> getQueue(){
        return queue;
    }

}
