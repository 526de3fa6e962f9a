/*
 * Shows a live sound level in decibels and feeds each reading to a child TaskStateFragment.
 * attachReceiver starts a background polling loop and drives a MediaRecorder from its current
 * lifecycle step up to recording, with the output discarded. detachReceiver stops the loop and
 * walks the recorder back to released. Every 300 ms the loop reads the peak amplitude, smooths it
 * with a moving average, converts it to decibels and posts the text to the UI thread. A string
 * state, guarded by recorderLock, records the step the recorder has reached, so each switch falls
 * through only the steps still needed.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.Locale;

import net.dallatix.physicstoolboxsuitepro.R;
import net.dallatix.physicstoolboxsuitepro.challengefrags.SensorFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.TaskStateFragment;

public class SoundMeterFragment extends SensorFragment {
	public static final String TAG = "SoundMeterFragment";

	private static final double EMA_FILTER = 0.6;

	// Shared across all instances
	private static double mEMA = 0.0;

	private MediaRecorder mRecorder = null;
	/**
	 * Tracks the MediaRecorder lifecycle with the string constants below; the switches compare
	 * these strings, and a value they do not list throws IllegalStateException.
	 */
	private String mRecorderState = DNE;
	private ImageButton controlButton;
	private boolean attached = false;

	private TextView magnitudeTextView;
	/**
	 * Guards the recorder, its state string, attached and runner, which the UI thread and the
	 * polling thread both use.
	 */
	private final Object recorderLock = new Object();
	private Thread runner;

	private static final String
			DNE = "Does not exist",
			STOPPED = "Stopped",
			RELEASED = "Released",
			INITIAL = "Initialization",
			INITIALIZED = "Initialized",
			CONFIGURED = "Configured",
			PREPARED = "Prepared",
			RECORDING = "Recording";
	private TaskStateFragment taskStateFragment;

	private class DisplayUpdaterQueuer implements Runnable {
		private void sensorUpdate() {
			if (attached) {
				Log.i(TAG, "Triggered update.");
				// Decibels relative to the reference amplitude, minus 30. For example, a smoothed
				// amplitude 100 times the reference gives 40 dB and a ys of 10; a smoothed
				// amplitude of zero gives negative infinity.
				final float ys = (float) (soundDb(0.00911881965) - 30);
				// A reading that is not positive leaves the previous text on screen, but the value
				// is still passed to the task fragment below.
				if (ys > 0) {
					doOnUI(new Runnable() {
						@Override
						public void run() {
							// The overload of Html.fromHtml that takes flags exists only from API
							// level N, so older devices use the one-argument form.
							magnitudeTextView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
									Html.fromHtml(String.format(Locale.ROOT, "%.02f <small>dB</small>", ys), 0x3f) :
									Html.fromHtml(String.format(Locale.ROOT, "%.02f <small>dB</small>", ys)));
						}
					});
				}
				taskStateFragment.progressUpdate(ys, 300, false);
			} else doOnUI(new Runnable() {
				@Override
				public void run() {
					magnitudeTextView.setText(R.string.empty_sound_meter_reading);
				}
			});
		}

		@Override
		public void run() {
			while (!Thread.interrupted()) {
				sensorUpdate();
				try {
					Thread.sleep(300L);
				} catch (InterruptedException ie) {
					// Sleep clears the interrupt flag when it throws, so the flag is set again
					// here for the while condition to see and end the loop.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	public static SoundMeterFragment newInstance(Object... parameters) {
		return new SoundMeterFragment();
	}

	@Override
	protected void attachReceiver() {
		Log.d(TAG, "Attaching recorder.");
		synchronized (recorderLock) {
			if (!attached) {
				// Any previous polling thread is interrupted, so only one loop runs after this
				// attach.
				if (runner != null)
					runner.interrupt();
				runner = new Thread(new DisplayUpdaterQueuer());
				runner.start();
				Log.d(TAG, "UI update requester started.");
				attached = true;
				// Cases fall through on purpose: each starts at the recorder's current step and
				// runs every later step up to RECORDING.
				switch (mRecorderState) {
					case DNE:
					case STOPPED:
					case RELEASED:
					case INITIAL:
					case INITIALIZED:
						Log.d(TAG, "Recorder state: " + mRecorderState);
						// Brings the recorder to CONFIGURED, building a new one when none exists
						// or the old one was released.
						makeReader(true);
						Log.d(TAG, "Recorder state, needs to be configured: " + mRecorderState);
					case CONFIGURED:
						try {
							// If prepare fails, the error is logged and start is skipped. The
							// state stays CONFIGURED, so the next attach prepares again.
							mRecorder.prepare();
							mRecorderState = PREPARED;
						} catch (IOException e) {
							Log.e(TAG, "IOException: " + Log.getStackTraceString(e));
							break;
						} catch (SecurityException e) {
							Log.e(TAG, "SecurityException: " + Log.getStackTraceString(e));
						}
					case PREPARED:
						Log.d(TAG, "Recorder state, prepared: " + mRecorderState);
						try {
							mRecorder.start();
							mRecorderState = RECORDING;
							Log.d(TAG, "MediaRecorder started.");
						} catch (SecurityException e) {
							Log.e(TAG, "SecurityException: " + Log.getStackTraceString(e));
						}
					case RECORDING:
						break;
					default:
						throw new IllegalStateException();
				}
				Log.d(TAG, "Recorder state, recording: " + mRecorderState);
			}
		}
	}

	@Override
	protected void detachReceiver() {
		Log.i(TAG, "Detaching receiver.");
		synchronized (recorderLock) {
			if (attached) {
				if (runner != null) {
					Log.d(TAG, "Stopping UI update thread.");
					// Interrupting ends the polling loop after its current pass; the field is
					// cleared so the next attach starts a fresh thread.
					runner.interrupt();
					runner = null;
				}
				Log.d(TAG, "Turning off and detaching receiver.");
				attached = false;
				Log.d(TAG, "Recorder state: " + mRecorderState);
				// Falls through stop, reset, release in reverse. After a RuntimeException the
				// recorder is released, so the next attach builds a new one.
				try {
					switch (mRecorderState) {
						case RECORDING:
							mRecorder.stop();
							mRecorderState = STOPPED;
						case PREPARED:
						case CONFIGURED:
						case INITIALIZED:
						case STOPPED:
							mRecorder.reset();
							mRecorderState = INITIAL;
						case INITIAL:
							mRecorder.release();
							mRecorderState = RELEASED;
						case RELEASED:
						case DNE:
							break;
						default:
							throw new IllegalStateException();
					}
				} catch (RuntimeException stopException) {
					mRecorder.release();
					mRecorderState = RELEASED;
				}
				Log.d(TAG, "Recorder state, released: " + mRecorderState);
			}
		}
	}

	/**
	 * Returns the recorder's peak amplitude since the previous call, or 0 when no recorder has
	 * been created yet.
	 */
	public double getAmplitude() {
		synchronized (recorderLock) {
			if (mRecorder != null)
				return mRecorder.getMaxAmplitude();
			else return 0;
		}
	}

	/**
	 * Updates the average shared by all instances. For example, with a previous average of 100 and
	 * a new peak of 200, the result is 0.6 × 200 + 0.4 × 100 = 160.
	 */
	public double getAmplitudeEMA() {
		final double amp = getAmplitude();
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public double soundDb(double pRef) {
		return 20 * Math.log10(getAmplitudeEMA() / pRef);
	}

	@Override
	public void makeReader(boolean needsConfirmed) {
		synchronized (recorderLock) {
			// Falls through from the current step to CONFIGURED; a recorder that is already
			// configured or further along is left as it is.
			switch (mRecorderState) {
				case DNE:
				case RELEASED:
					mRecorder = new MediaRecorder();
				case STOPPED:
					// A recorder that arrives here from DNE or RELEASED is reset first; a STOPPED
					// one moves to INITIAL without a reset.
					if (!mRecorderState.equals(STOPPED))
						mRecorder.reset();
					mRecorderState = INITIAL;
				case INITIAL:
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorderState = INITIALIZED;
					Log.d(TAG, "Recorder state: " + mRecorderState);
				case INITIALIZED:
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mRecorder.setOutputFile("/dev/null"); //Recorded data is discarded
					mRecorderState = CONFIGURED;
				case CONFIGURED:
				case PREPARED:
				case RECORDING:
					break;
				default://Other states are illegal
					throw new IllegalStateException();
			}
			Log.d(TAG, "Recorder state: " + mRecorderState);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View hv = inflater.inflate(R.layout.fragment_sound_meter, container, false);

		magnitudeTextView = (TextView) hv.findViewById(R.id.textview_sound_meter_magnitude);

		// On first creation the task fragment is built and added under its tag. After recreation
		// the child fragment manager restores it, so it is looked up by that tag instead of being
		// added again.
		if (savedInstanceState == null) {
			taskStateFragment = TaskStateFragment.newInstance(
					new int[]{R.string.sound_meter_playtask0, R.string.sound_meter_playtask1},
					new int[]{R.string.sound_meter_challenge0, R.string.sound_meter_challenge1},
					new int[]{5000, 5000},
					new float[][]{
							new float[]{-Float.MAX_VALUE, 60f},
							new float[]{80f, 100f}
					},
					new int[]{0, 0}
			);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.add(R.id.framelayout_sound_meter_frag_task, taskStateFragment, "TaskStateFragment");
			transaction.commit();
		} else
			taskStateFragment = (TaskStateFragment) (getChildFragmentManager().findFragmentByTag("TaskStateFragment"));
		return hv;
	}
}
