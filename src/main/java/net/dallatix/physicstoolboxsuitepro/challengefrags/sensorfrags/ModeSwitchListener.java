/*
 * Declares a two-method callback interface for switching between task mode and play mode.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags;

public interface ModeSwitchListener {

    void modeToTask();

    void modeToPlay();
}
