package com.pririvo.physicstoolboxsuite;

/**
 * Times one section of code: start() keeps the start time, stop() the elapsed nanoseconds.
 */
public class PerfTimer {
    private final String name;
    private long startNanos;
    long elapsedNanos;

    public PerfTimer(String name) {
        this.name = name;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        elapsedNanos = System.nanoTime() - startNanos;
    }
}
