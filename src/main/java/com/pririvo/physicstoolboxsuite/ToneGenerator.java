/*
 * Plays a continuous tone through a streaming 16-bit mono AudioTrack at 44100 Hz. One cycle each
 * of a sine, square, triangle and sawtooth wave is precomputed into a 44100-entry table, and
 * writeBuffer steps through the selected table by frequency entries per output sample, so the
 * table repeats frequency times a second. play recreates the track when it is not initialized,
 * writes one buffer and starts playback; pause and release stop it, selectWaveform swaps tables
 * and setVolume scales both channels.
 */
package com.pririvo.physicstoolboxsuite;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class ToneGenerator {
    private final int sampleRate = 44100;
    private int frequency = 440;
    private int volumePercent = 50;
    private boolean playing = false;

    private int bufferSize;
    private short[] buffer;
    private int playbackPosition;

    private short[] waveform;

    private AudioTrack track;

    private short[] squareWave;
    private short[] sineWave;
    private short[] triangleWave;
    private short[] sawtoothWave;

    public ToneGenerator() {
        bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        buffer = new short[bufferSize];
        waveform = new short[sampleRate];
        // createTrack sizes the track from buffer.length, so the buffer must be allocated first.
        track = createTrack();

        squareWave = new short[sampleRate];
        sineWave = new short[sampleRate];
        triangleWave = new short[sampleRate];
        sawtoothWave = new short[sampleRate];

        squareWave = createSquare();
        sineWave = createSine();
        triangleWave = createTriangle();
        sawtoothWave = createSawtooth();

        waveform = sineWave;
    }

    private short[] createSquare() {
        // positive at first half of cycle, then negative
        short squareSample[] = new short[sampleRate];
        for (int i = 0; i < sampleRate; i++) {
            if (i < sampleRate/2) {
                squareSample[i] = Short.MAX_VALUE;
            } else {
                squareSample[i] = Short.MIN_VALUE;
            }
        }
        return squareSample;
    }

    private short[] createSine() {
        short sineSample[] = new short[sampleRate];
        for (int i = 0; i < sampleRate; i++) {
            double value = Math.sin(2 * (float) Math.PI * i / sampleRate);
            // Scaling by Short.MIN_VALUE inverts the sine, so the cycle starts at 0 and goes
            // negative in its first half.
            sineSample[i] = (short) (value * Short.MIN_VALUE);
        }
        return sineSample;
    }

    private short[] createTriangle() {
        short triangleSample[] = new short[sampleRate];
        // scale range of two triangles to desired short range
        for (int i = 0; i < sampleRate; i++) {
            if (i < sampleRate/4) {
                // Rises from 0 to MAX over the first quarter, falls through 0 to -MAX by three
                // quarters, then climbs back; e.g. i=11025 gives MAX and i=33075 gives -MAX in the
                // middle branch.
                triangleSample[i] = (short) (Short.MAX_VALUE * 4.0f * i / sampleRate);
            } else if (i > 3*sampleRate/4) {
                triangleSample[i] = (short) (Short.MAX_VALUE * 4.0f * i / sampleRate -
                        2.0f * Short.MAX_VALUE);
            } else {
                triangleSample[i] = (short) (2.0f * Short.MAX_VALUE -
                        Short.MAX_VALUE *  4.0f * i / sampleRate);
            }
        }
        return triangleSample;
    }

    private short[] createSawtooth() {
        short sawtoothSample[] = new short[sampleRate];
        // scale range of sawtooth to desired short range
        for (int i = 0; i < sampleRate; i++) {
            // Ramps from MIN_VALUE at i=0 towards MAX_VALUE; e.g. i=22050 gives -32768 + 32767 =
            // -1.
            sawtoothSample[i] = (short) (Short.MIN_VALUE +
                    (2.0f*Short.MAX_VALUE) * i / sampleRate);
        }
        return sawtoothSample;
    }

    public void writeBuffer() {
        for (int i = 0; i < buffer.length; i++) {
            // Phase accumulator: with frequency 440 the positions read are 0, 440, 880 and so on,
            // wrapped into the table before each read; playbackPosition persists, so the next
            // buffer continues the same phase.
            playbackPosition %= waveform.length;
            buffer[i] = waveform[playbackPosition];
            playbackPosition += frequency;
        }
        track.write(buffer, 0, buffer.length);
    }

    public int getFrequency() {
        return frequency;
    }

    public boolean isPlaying() {
        return playing;
    }

    public AudioTrack createTrack() {
        AudioTrack newTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                buffer.length, AudioTrack.MODE_STREAM);
        // Percent to gain, e.g. 50 gives half of AudioTrack's maximum volume on both channels.
        float trackVolume = volumePercent / 100.0f;
        newTrack.setStereoVolume(trackVolume * AudioTrack.getMaxVolume(),
                trackVolume * AudioTrack.getMaxVolume());
        return newTrack;
    }

    public void pause() {
        // Only an initialized track is paused; flush discards data already queued.
        if (track.getState() == AudioTrack.STATE_INITIALIZED) {
            setPlaying(false);
            track.pause();
            track.flush();
        }
    }

    public void play() {
        // Builds a fresh track when the current one is not initialized, e.g. after release.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track = createTrack();
        }
        setPlaying(true);
        writeBuffer();
        track.play();
    }

    public void setFrequency(int freq) {
        frequency = freq;
    }

    public void setPlaying(boolean play) {
        playing = play;
    }

    public void setVolume(int percentage) {
        volumePercent = percentage;
        float trackVolume = volumePercent / 100.0f;
        track.setStereoVolume(trackVolume * AudioTrack.getMaxVolume(),
                trackVolume * AudioTrack.getMaxVolume());
    }

    public void selectWaveform(int position) {
        // Positions 0 to 3 pick sine, square, sawtooth and triangle; any other value falls back to
        // sine.
        switch (position) {
            case 0:
                waveform = sineWave;
                break;
            case 1:
                waveform = squareWave;
                break;
            case 2:
                waveform = sawtoothWave;
                break;
            case 3:
                waveform = triangleWave;
                break;
            default:
                waveform = sineWave;
                break;
        }
    }

    public void release() {
        // After release the track is no longer initialized, so a later play creates a new one.
        if (track.getState() == AudioTrack.STATE_INITIALIZED) {
            setPlaying(false);
            track.pause();
            track.flush();
            track.release();
        }
    }
}
