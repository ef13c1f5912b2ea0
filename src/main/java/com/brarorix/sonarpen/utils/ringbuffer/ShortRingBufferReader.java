package com.brarorix.sonarpen.utils.ringbuffer;

public interface ShortRingBufferReader  {
    /**
     * Receives a span of the ring buffer's internal array, not a copy.
     */
    void read(short [] data, int offset, int length);
}
