package com.brarorix.sonarpen;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * <p>A continuous tone played on an AudioTrack, mono 16-bit, until stopped.</p>
 * <p/>
 */
public class Tone {

    /**
     * <p>Waveforms of the tone.</p>
     * <p/>
     */
    public enum Waveform {
        TRIANGLE;

        /**
         * <p>Peak to peak of this waveform with the given root mean square; 2·√3·rms for a
         * triangle.</p>
         */
        public double rmsToPeak2Peak(double rms) {
            return 2.0 * Math.sqrt(3.0) * rms;
        }

        /**
         * Value from -1 to 1 at a phase from 0 to 1 of a period.
         */
        double valueAt(double phase) {
            return 1.0 - 4.0 * Math.abs(phase - 0.5);
        }
    }

    /**
     * <p>Tells the tone when to play silence instead, such as while no headset would carry it.</p>
     * <p/>
     */
    public interface OutputControlCallback {

        boolean isMuted();
    }

    public static class Builder {

        private int sampleRate = 44100;
        private Waveform waveform = Waveform.TRIANGLE;
        private int frequency = 1000;
        private OutputControlCallback outputControlCallback;

        public Builder(@NonNull Context context) {
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setWaveform(@NonNull Waveform waveform) {
            this.waveform = waveform;
            return this;
        }

        public Builder setFrequency(int frequency) {
            this.frequency = frequency;
            return this;
        }

        public Builder setOutputControlCallback(@Nullable OutputControlCallback callback) {
            this.outputControlCallback = callback;
            return this;
        }

        public Tone build() {
            return new Tone(this);
        }
    }

    /**
     * Each write holds whole periods, and at least this long a stretch of sound.
     */
    private static final int CHUNK_MILLIS = 50;

    private final int sampleRate;
    private final OutputControlCallback outputControlCallback;
    private final byte[] wave;
    private final byte[] silence;
    private final AudioTrack track;
    private final long bufferMillis;

    private Thread player;
    private volatile boolean playing;

    private Tone(Builder builder) {
        sampleRate = builder.sampleRate;
        outputControlCallback = builder.outputControlCallback;

        // The shortest run of samples that holds whole periods; e.g. 44100 Hz and 4400 Hz give
        // 441 samples, 44 periods.
        int period = sampleRate / gcd(sampleRate, builder.frequency);
        int samples = period * (int) Math.ceil(sampleRate * CHUNK_MILLIS / 1000.0 / period);
        wave = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            double phase = ((long) i * builder.frequency % sampleRate) / (double) sampleRate;
            short value = (short) Math.round(Short.MAX_VALUE * builder.waveform.valueAt(phase));
            wave[2 * i] = (byte) value;
            wave[2 * i + 1] = (byte) (value >> 8);
        }
        silence = new byte[wave.length];

        int bufferSize = Math.max(wave.length * 2, AudioTrack.getMinBufferSize(
                sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        bufferMillis = bufferSize / 2 * 1000L / sampleRate;
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        if (AudioTrack.STATE_INITIALIZED != track.getState()) {
            track.release();
            throw new IllegalStateException("Cannot initialize AudioTrack instance");
        }
    }

    /**
     * <p>Start playing; does nothing while playing.</p>
     * <p/>
     */
    public synchronized void start() {
        if (playing) {
            return;
        }
        playing = true;
        track.play();
        player = new Thread("Tone") {
            @Override
            public void run() {
                play();
            }
        };
        player.start();
    }

    /**
     * <p>Stop playing; the tone can be started again.</p>
     * <p/>
     */
    public synchronized void stop() {
        if (!playing) {
            return;
        }
        playing = false;
        player.interrupt();
        try {
            player.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        track.pause();
        track.flush();
    }

    public synchronized void release() {
        stop();
        track.release();
    }

    private void play() {
        long started = System.nanoTime();
        long frames = 0;
        try {
            while (playing) {
                boolean muted = outputControlCallback != null && outputControlCallback.isMuted();
                int written = track.write(muted ? silence : wave, 0, wave.length);
                if (written < 0) {
                    return;
                }
                frames += wave.length / 2;

                // A blocking write paces this loop; where writes return at once, it stays at most
                // one buffer ahead of the clock.
                long ahead = frames * 1000 / sampleRate - bufferMillis
                        - (System.nanoTime() - started) / 1000000;
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (InterruptedException e) {
            // Stopped
        }
    }

    private static int gcd(int a, int b) {
        return 0 == b ? a : gcd(b, a % b);
    }
}
