/*
 * Keeps the newest n 16-bit samples in a ring buffer and returns their root mean square after each
 * append. With n of zero or less no buffer is made, and each call measures only the samples it is
 * given.
 */
package com.brarorix.sonarpen.utils;

import com.brarorix.sonarpen.utils.ringbuffer.ShortRingBuffer;
import com.brarorix.sonarpen.utils.ringbuffer.ShortRingBufferReader;

/**
 * Root mean square of the last n samples appended; with n = 0, of the samples of each call alone.
 */
public class MovingRootMeanSquare {

    /**
     * Null when n is zero or less, which switches append to measuring each call alone.
     */
    private final ShortRingBuffer samples;
    /**
     * Reset at the start of each append because the ring buffer may hand its contents over in more
     * than one slice, and squares adds up across them.
     */
    private double sumOfSquares;

    private final ShortRingBufferReader squares = new ShortRingBufferReader() {
        @Override
        public void read(short[] data, int offset, int length) {
            for (int i = offset; i < offset + length; i++) {
                sumOfSquares += (double) data[i] * data[i];
            }
        }
    };

    public MovingRootMeanSquare(int n) {
        samples = n > 0 ? new ShortRingBuffer(n) : null;
    }

    public double append(short[] data, int offset, int count) {
        sumOfSquares = 0;
        int length;
        if (samples == null) {
            squares.read(data, offset, count);
            length = count;
        } else {
            samples.write(data, offset, count);
            // The divisor is the number of samples actually handed over; e.g. with n = 4, after
            // appending {3, -3} only 2 are held, so the sum 18 over 2 gives 3.
            length = samples.reader(squares, samples.getLength());
        }
        // An empty call with n = 0 gives 0 rather than dividing by zero.
        return length > 0 ? Math.sqrt(sumOfSquares / length) : 0;
    }
}
