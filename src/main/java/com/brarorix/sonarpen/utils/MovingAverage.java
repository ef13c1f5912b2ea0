package com.brarorix.sonarpen.utils;

/**
 * Mean of the last n values appended.
 */
public class MovingAverage {

    private final double[] values;
    private int next = 0;
    private int count = 0;
    private double sum = 0;

    public MovingAverage(int n) {
        values = new double[n];
    }

    /**
     * Appends a value and returns the mean of the last n values, or of all so far while fewer
     * were appended.
     */
    public double append(double value) {
        if (count == values.length) {
            sum -= values[next];
        } else {
            count++;
        }
        values[next] = value;
        sum += value;
        next = (next + 1) % values.length;
        return sum / count;
    }

    public void reset() {
        next = 0;
        count = 0;
        sum = 0;
    }
}
