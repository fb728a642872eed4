/*
 * Runs a TimerTask once through a java.util.Timer after a delay given in whole seconds; invalidate
 * cancels that timer and clears the field.
 */
package com.lannolor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Objective-C NSTimer
 */

public class NSTimer {
    private Timer timer = new Timer();

    public static NSTimer scheduledTimerWithTimeInterval(int timeSeconds, TimerTask task) {
        NSTimer nst = new NSTimer();
        nst.timer.schedule(task, timeSeconds * 1000);
        return nst;
    }

    public void invalidate() {
        timer.cancel();
        timer = null;
    }
}
