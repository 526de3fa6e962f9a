/*
 * Declares an empty class with no fields or methods.
 */
package com.pririvo.physicstoolboxsuite.challengefrags.sensorfrags;

public class LearnMoreFragment {
}
