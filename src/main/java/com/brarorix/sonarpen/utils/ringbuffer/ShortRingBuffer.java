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
        // Only the newest capacity shorts can be kept; e.g. capacity 4, count 6 skips the first 2.
        if (count > shortArray.length) {
            offset += count - shortArray.length;
            count = shortArray.length;
        }

        length = Math.min(shortArray.length, length + count);

        int bytesToEnd = shortArray.length - head;
        if (count > bytesToEnd) {
            System.arraycopy(data, offset, shortArray, head, bytesToEnd);
            System.arraycopy(data, offset + bytesToEnd, shortArray, 0, count - bytesToEnd);
        } else {
            System.arraycopy(data, offset, shortArray, head, count);
        }

        head = (head + count) % shortArray.length;
    }

    /**
     * Copies the oldest shorts without removing them; head and length stay unchanged.
     */
    public int read(short[] data, int offset, int count) {
        // Index of the oldest kept short; e.g. capacity 8, head 2, length 5 gives tail 5.
        int tail = ((shortArray.length + head - length) % shortArray.length);

        int bytesToEnd = shortArray.length - tail;
        int bytesRead = Math.min(count, length);

        if (bytesRead > bytesToEnd) {
            System.arraycopy(shortArray, tail, data, offset, bytesToEnd);
            System.arraycopy(shortArray, 0, data, offset + bytesToEnd, bytesRead - bytesToEnd);
        } else {
            System.arraycopy(shortArray, tail, data, offset, bytesRead);
        }

        return bytesRead;
    }

    public int reader(ShortRingBufferReader reader, int count) {
        int tail = ((shortArray.length + head - length) % shortArray.length);

        int bytesToEnd = shortArray.length - tail;
        int bytesRead = Math.min(count, length);

        // Passes slices of the internal array oldest first, in two calls when they wrap.
        if (bytesRead > bytesToEnd) {
            reader.read(shortArray, tail, bytesToEnd);
            reader.read(shortArray, 0, bytesRead - bytesToEnd);
        } else {
            reader.read(shortArray, tail, bytesRead);
        }

        return bytesRead;
    }

    public int getLength() {
        return length;
    }

    public int getMaxLength() {
        return shortArray.length;
    }
}
