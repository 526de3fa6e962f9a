/*
 * Records the microphone on the thread that runs it and passes each complete block of samples to a
 * listener. When that thread is interrupted, it stops and releases the recorder.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/** Reads blocks of 16-bit mono microphone samples at 44.1 kHz and hands each full block on, until interrupted. */
public class MicReader implements Runnable {

    public interface Listener {
        void onBlock(short[] block);
    }

    private final int blockSize;
    private final Listener listener;

    public MicReader(int blockSize, Listener listener) {
        this.blockSize = blockSize;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The buffer size is in bytes, two per 16-bit sample, so the buffer holds at least one
        // block, or the platform minimum if that is larger.
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), blockSize * 2));
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            return;
        }
        recorder.startRecording();
        while (!Thread.currentThread().isInterrupted()) {
            short[] block = new short[blockSize];
            // A fresh array per block lets the listener keep it; short or failed reads are
            // dropped.
            if (recorder.read(block, 0, blockSize) == blockSize) listener.onBlock(block);
        }
        recorder.stop();
        recorder.release();
    }
}
