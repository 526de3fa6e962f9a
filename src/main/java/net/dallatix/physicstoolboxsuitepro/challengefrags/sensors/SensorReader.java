/*
 * A sensor loop that runs as a Runnable and reports its readings through a supplied Context.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags.sensors;

import android.content.Context;

public interface SensorReader extends Runnable{
	void setContext(Context appContext);
}
