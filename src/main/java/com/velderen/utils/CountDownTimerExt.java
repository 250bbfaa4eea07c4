/*
 * Gets round android.os.CountDownTimer's lack of a resume by building a new timer from the
 * remembered time left on every start. pause cancels and drops the current timer, start continues
 * from timeLeft, and restart first resets timeLeft to the full duration.
 */
package com.velderen.utils;

import android.os.CountDownTimer;

/** A CountDownTimer that can pause (keeping the time left) and restart from the full time. */
public abstract class CountDownTimerExt {

    private final long millisInFuture;
    private final long countDownInterval;
    private long timeLeft;
    private CountDownTimer timer;

    public CountDownTimerExt(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.timeLeft = millisInFuture;
    }

    public abstract void onTimerTick(long timeLeft);

    public abstract void onTimerFinish();

    public void start() {
        // Cancels any running timer first, so calling start twice never leaves two timers ticking.
        pause();
        timer = new CountDownTimer(timeLeft, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // timeLeft only changes on ticks, so a pause resumes from the last tick. For
                // example, a 60000 ms timer with a 1000 ms interval, paused 20.5 s in, resumes
                // from about 40000, repeating up to one interval.
                timeLeft = millisUntilFinished;
                onTimerTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // After finishing, timeLeft is 0, so a later start builds a zero-length timer that
                // finishes at once. Only restart runs the full time again.
                timeLeft = 0;
                onTimerFinish();
            }
        };
        timer.start();
    }

    public void pause() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void restart() {
        pause();
        timeLeft = millisInFuture;
        start();
    }
}
