/*
 * Captures mono 16-bit microphone audio on its own thread and reports the detected pitch of each
 * block through a local broadcast. run opens and starts the AudioRecord through init. Until
 * interrupted, it reads blocks of sampleCount samples into one reused buffer, passes them to
 * MPM.mpm and sends the result synchronously, after which deinit stops and releases the recorder.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags.sensors;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PitchReader implements SensorReader {
	public static final String ACTION_PITCH_CHANGE = "net.dallatix.physicstoolboxplay.sensor.PitchReader.ACTION_PITCH_CHANGE";
	public static final String EXTRA_PITCH_VALUE = "net.dallatix.physicstoolboxplay.sensor.PitchReader.EXTRA_PITCH_VALUE";
	private static final double DEFAULT_CUTOFF = 0.8;
	private static final int
			DEFAULT_SAMPLE_RATE = 44100,
			DEFAULT_SAMPLE_COUNT = 1024;
	private static final String TAG = "PitchReader";
	private double cutoff = DEFAULT_CUTOFF;
	private int sampleRate = DEFAULT_SAMPLE_RATE;
	private int sampleCount = DEFAULT_SAMPLE_COUNT;
	private AudioRecord recorder;
	private short[] dataBuffer;
	private final Object recorderLock = new Object();
	private Context context = null;

	private void deinit() {
		synchronized (recorderLock) {
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}
		}
	}

	private boolean init() {
		synchronized (recorderLock) {
			if (recorder == null) {
				if (dataBuffer == null) {
					dataBuffer = new short[sampleCount];
				}
				// Sized to the larger of the platform minimum and the block length, then doubled
				// because each short sample takes two bytes; for example, a minimum of 512 gives
				// 1024, which is passed as 2048.
				int bufferSize = Math.max(
						AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
						sampleCount);
				recorder = new AudioRecord(
						MediaRecorder.AudioSource.MIC,
						sampleRate,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						bufferSize * 2); //short is 2 bytes
				if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
					Log.e("PitchReder", "AudioRecord init failed");
					throw new RuntimeException("This is crap.");
				}
				recorder.startRecording();
				// Returns true only when this call created the recorder; if one already exists it
				// is left running and false is returned.
				return true;
			}
			return false;
		}
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(
				android.os.Process.THREAD_PRIORITY_DEFAULT);
		init();
		int readCount;
		double pitch;
		while (!Thread.interrupted()) {
			readCount = recorder.read(dataBuffer, 0, sampleCount);
			Log.d(TAG, "Read bytes count: " + readCount);
			// Without a context, blocks are still read but no pitch is computed; the context is
			// checked on each pass, so it can be set after the thread starts.
			if (context != null) {
				pitch = MPM.mpm(sampleRate, cutoff, dataBuffer);
				Log.d(TAG, "Detected pitch: " + pitch);
				Intent intent = new Intent(ACTION_PITCH_CHANGE);
				intent.putExtra(EXTRA_PITCH_VALUE, pitch);
				// sendBroadcastSync runs the matching receivers on this reading thread before
				// returning.
				LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
				Log.d(TAG, "Pitch broadcasted.");
			}
		}
		deinit();
	}

	@Override
	public void setContext(Context appContext) {
		context = appContext;
	}
}
