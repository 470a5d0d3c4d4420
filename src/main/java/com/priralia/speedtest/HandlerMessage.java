/*
 * Carries a type code, text and an optional int or double value between threads. It also holds the
 * static controlHandler, which runs the test phases: arg1 0 or 1 resets and starts with RTT, 2
 * starts download, 3 starts upload, and 4 cancels the test. On cancel, a type 25 message is posted
 * to the main activity's handler.
 */
package com.priralia.speedtest;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HandlerMessage
{
    public int type;
    public String message;
    public double doubVal;

    public int intVal;

    /**
     * Each constructor leaves the value field it does not set at 0.
     */
    public HandlerMessage(int type, String message)
    {
        this.type = type;
        this.message = message;
    }
    public HandlerMessage(int type, String message, int intVal)
    {
        this.type = type;
        this.message = message;
        this.intVal = intVal;
    }
    public HandlerMessage(int type, String message, double doubVal)
    {
        this.type = type;
        this.message = message;
        this.doubVal = doubVal;
    }

    /**
     * handle messages from sub-threads (standard test: 0-3)
     */
    public static final Handler controlHandler = new Handler()
    {
        // The no-argument Handler binds to the looper of the thread that first initialises this
        // class, so the phases are started on that thread.
        @Override
        public void handleMessage(Message aMessage)
        {
            switch (aMessage.arg1)
            {
                // (re)start the test with the RTT phase
                case 0:
                // Case 0 falls through, so 0 and 1 both restart the whole test.
                case 1:
                    //reset variables for how many attempts one test has, if restart by user
                    WrapperKlasse.startPre();
                    // Seconds since the epoch, kept as the test's common timestamp.
                    WrapperKlasse.timestamp = System.currentTimeMillis() / 1000L; //global timestamp for the first action of the test
                    WrapperKlasse.tmpDate = new Date();
                    // The readable date uses German day names and the German time zone name
                    // format.
                    WrapperKlasse.date = "" + new SimpleDateFormat("EE dd.MM.yyyy - HH:mm:ss z", Locale.GERMAN).format(WrapperKlasse.tmpDate);

                    //start test
                    WrapperKlasse.setRunning(true);
                    WrapperKlasse.startRtt();
                    break;
                case 2:
                    WrapperKlasse.startDown();
                    break;
                case 3:
                    WrapperKlasse.startUp();
                    break;
                // cancel the running test
                case 4:
                    WrapperKlasse.setRunning(false);
                    WrapperKlasse.cancelListener();
                    //notify the main thread
                    Message myMessage = Message.obtain(WrapperKlasse.mainActivity.getMainHandler());
                    // Type 25 with no text tells the main thread that the test was cancelled.
                    myMessage.obj = new HandlerMessage(25, null);
                    myMessage.sendToTarget();
                    break;
                default:
                    Log.e("WrapperKlasse", "Unhandable message");
                    break;
            }
        }
    };
}
