package com.brarorix.sonarpen.utils;

/**
 * Monotone cubic Hermite interpolation (Fritsch-Carlson) through points with x in ascending order:
 * no overshoot between points, flat where neighbouring y are equal, the end values outside x's
 * range. A repeated x makes an empty interval that is skipped.
 */
public class MonotoneCubicSpline {

    private final double[] x;
    private final double[] y;
    private final double[] tangents;

    public MonotoneCubicSpline(double[] x, double[] y) {
        this.x = x.clone();
        this.y = y.clone();

        int n = x.length;
        double[] secants = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            double h = x[i + 1] - x[i];
            secants[i] = h > 0 ? (y[i + 1] - y[i]) / h : 0;
        }

        tangents = new double[n];
        tangents[0] = secants[0];
        tangents[n - 1] = secants[n - 2];
        for (int i = 1; i < n - 1; i++) {
            tangents[i] = secants[i - 1] * secants[i] <= 0 ? 0 : (secants[i - 1] + secants[i]) / 2;
        }

        // Limits the tangents so that each piece stays monotone.
        for (int i = 0; i < n - 1; i++) {
            if (secants[i] == 0) {
                tangents[i] = 0;
                tangents[i + 1] = 0;
            } else {
                double a = tangents[i] / secants[i];
                double b = tangents[i + 1] / secants[i];
                double h = a * a + b * b;
                if (h > 9) {
                    double t = 3 / Math.sqrt(h);
                    tangents[i] = t * a * secants[i];
                    tangents[i + 1] = t * b * secants[i];
                }
            }
        }
    }

    public double interpolate(double value) {
        int n = x.length;
        if (value <= x[0]) {
            return y[0];
        }
        if (value >= x[n - 1]) {
            return y[n - 1];
        }

        int i = 0;
        while (value >= x[i + 1]) {
            i++;
        }

        double h = x[i + 1] - x[i];
        double t = (value - x[i]) / h;
        return (y[i] * (1 + 2 * t) + h * tangents[i] * t) * (1 - t) * (1 - t)
                + (y[i + 1] * (3 - 2 * t) + h * tangents[i + 1] * (t - 1)) * t * t;
    }
}
