/*
 * Checks the sonar pen utilities with small hand-worked numbers: the short ring buffer's overwrite
 * and oldest-first hand-out, the moving mean and moving root mean square windows, and the monotone
 * spline's ends, flat stretches and rise.
 */
package com.brarorix.sonarpen.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarorix.sonarpen.utils.ringbuffer.ShortRingBuffer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class UtilsTest {

    @Test
    public void ringBufferKeepsTheNewestShortsAndHandsThemOutOldestFirst() {
        ShortRingBuffer buffer = new ShortRingBuffer(4);
        buffer.write(new short[]{1, 2, 3}, 0, 3);
        // Capacity 4: writing 4 and 5 drops 1, leaving 2, 3, 4, 5; reading up to 5 at offset 1
        // returns 4 and leaves read[0] at 0.
        buffer.write(new short[]{9, 4, 5, 9}, 1, 2);
        short[] read = new short[5];
        assertEquals(4, buffer.read(read, 1, 5));
        assertArrayEquals(new short[]{0, 2, 3, 4, 5}, read);

        // More than it holds: only the newest are kept.
        buffer.write(new short[]{6, 7, 8, 9, 10, 11}, 0, 6);
        List<Short> handed = new ArrayList<>();
        List<Integer> slices = new ArrayList<>();
        // Asking for 10 hands only the 4 held, in two slices of 3 and 1, so a reader must add up
        // across calls.
        assertEquals(4, buffer.reader((data, offset, length) -> {
            slices.add(length);
            for (int i = offset; i < offset + length; i++) {
                handed.add(data[i]);
            }
        }, 10));
        assertEquals(List.of((short) 8, (short) 9, (short) 10, (short) 11), handed);
        assertEquals(List.of(3, 1), slices);
    }

    @Test
    public void movingWindowsAverageTheLastValues() {
        MovingAverage average = new MovingAverage(2);
        // Window of 2: 4, then (4 + 6) / 2 = 5, then (6 + 8) / 2 = 7 once 4 drops out.
        assertEquals(4.0, average.append(4), 0);
        assertEquals(5.0, average.append(6), 0);
        assertEquals(7.0, average.append(8), 0);
        average.reset();
        assertEquals(1.0, average.append(1), 0);

        MovingRootMeanSquare window = new MovingRootMeanSquare(4);
        assertEquals(3.0, window.append(new short[]{3, -3}, 0, 2), 1e-9);
        assertEquals(Math.sqrt((9 + 9 + 16 + 16) / 4.0), window.append(new short[]{4, -4}, 0, 2), 1e-9);
        // Four 5s push out every earlier sample, so the result is exactly 5.
        assertEquals(5.0, window.append(new short[]{5, -5, 5, -5}, 0, 4), 1e-9);

        MovingRootMeanSquare eachCall = new MovingRootMeanSquare(0);
        assertEquals(3.0, eachCall.append(new short[]{3, -3}, 0, 2), 1e-9);
        // Offset 1 and count 2 take only 1 and -1, giving 1.
        assertEquals(1.0, eachCall.append(new short[]{7, 1, -1}, 1, 2), 1e-9);
        assertEquals(0.0, eachCall.append(new short[0], 0, 0), 0);
    }

    @Test
    public void splineIsMonotoneFlatOnEqualValuesAndKeepsItsEnds() {
        MonotoneCubicSpline spline = new MonotoneCubicSpline(
                new double[]{0.0, 0.01, 0.02, 0.26, 0.5, 1.0},
                new double[]{-0.1, -0.1, 0.05, 0.4, 1.0, 1.25});
        // The curve passes through each knot exactly.
        assertEquals(0.4, spline.interpolate(0.26), 1e-12);
        // 0.005 lies between two knots with equal y, so the piece is flat.
        assertEquals(-0.1, spline.interpolate(0.005), 1e-12);
        assertEquals(-0.1, spline.interpolate(-1), 0);
        assertEquals(1.25, spline.interpolate(2), 0);
        double last = -0.1;
        // Walks the range in steps of 0.001, requiring each value to be no lower than the last and
        // never above the final y.
        for (double x = 0; x <= 1.0; x += 0.001) {
            double y = spline.interpolate(x);
            assertTrue(x + " gives " + y, y >= last - 1e-12 && y <= 1.25);
            last = y;
        }

        // A calibration with ground 0 repeats x.
        MonotoneCubicSpline repeated = new MonotoneCubicSpline(
                new double[]{0.0, 0.0, 0.0, 0.3, 0.6, 1.0},
                new double[]{-0.1, -0.1, 0.05, 0.4, 1.0, 1.25});
        // Repeated x leaves zero-width intervals, which must not yield NaN or infinity anywhere.
        for (double x = -0.1; x <= 1.1; x += 0.01) {
            assertTrue(Double.isFinite(repeated.interpolate(x)));
        }
        assertEquals(0.4, repeated.interpolate(0.3), 1e-12);
    }
}
