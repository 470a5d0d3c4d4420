/*
 * Counts down on its own thread: run calls sleep, which holds LibData.RUNNING true for time
 * milliseconds and then clears it. If interrupted first, it sets LibData.INTERRUPTED and leaves
 * RUNNING true.
 */
package com.priralia.libdata;

/**
 * Time counter
 * **/

public class timer extends Thread {

    int time;

    public timer(int time)
    {
        this.time = time;
    }

    /**
     * Count given time
     * **/

    void sleep()
    {
        try
        {
            LibData.RUNNING = true;
            Thread.sleep(time);
            LibData.RUNNING = false;
        }
        catch(InterruptedException e)
        {
                LibData.INTERRUPTED = true;
        }

    }

    /**
     * run thread
     * **/

    public void run()
    {
        this.sleep();
    }
}
