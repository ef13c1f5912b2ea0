/*
 * Keeps the newest shorts up to a fixed capacity and overwrites the oldest when full. head is the
 * next write slot and length is the stored count, so the oldest short lies length slots behind
 * head. Reads start there, remove nothing, and split into two spans when the data wraps past the
 * array end.
 */
package com.brarorix.sonarpen.utils.ringbuffer;

/*
* Utility class for buffering shorts.
*/
public class ShortRingBuffer {

    private short [] shortArray;
    private int head = 0;
    private int length = 0;

    public ShortRingBuffer(int size) {
        shortArray = new short[size];
    }

    public void write(short[] data, int offset, int count) {
        // Only the last capacity shorts of an oversized input can survive, so the earlier ones are
        // skipped.
        if (count > shortArray.length) {
            offset += count - shortArray.length;
            count = shortArray.length;
        }

        length = Math.min(shortArray.length, length + count);

        int shortsToEnd = shortArray.length - head;
        // E.g. capacity 8, head 6, count 5: slots 6–7 get two shorts, slots 0–2 get three, and
        // head becomes 3.
        if (count > shortsToEnd) {
            System.arraycopy(data, offset, shortArray, head, shortsToEnd);
            System.arraycopy(data, offset + shortsToEnd, shortArray, 0, count - shortsToEnd);
        } else {
            System.arraycopy(data, offset, shortArray, head, count);
        }

        head = (head + count) % shortArray.length;
    }

    public int read(short[] data, int offset, int count) {
        // Adding the capacity keeps the sum non-negative before the modulo.
        int tail = ((shortArray.length + head - length) % shortArray.length);

        int shortsToEnd = shortArray.length - tail;
        int shortsRead = Math.min(count, length);

        if (shortsRead > shortsToEnd) {
            System.arraycopy(shortArray, tail, data, offset, shortsToEnd);
            System.arraycopy(shortArray, 0, data, offset + shortsToEnd, shortsRead - shortsToEnd);
        } else {
            System.arraycopy(shortArray, tail, data, offset, shortsRead);
        }

        return shortsRead;
    }

    public int reader(ShortRingBufferReader reader, int count) {
        int tail = ((shortArray.length + head - length) % shortArray.length);

        int shortsToEnd = shortArray.length - tail;
        int shortsRead = Math.min(count, length);

        // The reader may get two calls, first from tail to the array end, then the wrapped start.
        if (shortsRead > shortsToEnd) {
            reader.read(shortArray, tail, shortsToEnd);
            reader.read(shortArray, 0, shortsRead - shortsToEnd);
        } else {
            reader.read(shortArray, tail, shortsRead);
        }

        return shortsRead;
    }

    public int getLength() {
        return length;
    }

    public int getMaxLength() {
        return shortArray.length;
    }
}
