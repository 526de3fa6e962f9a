package net.dallatix.physicstoolboxsuitepro;

/** The magnetometer screens' alert tone: the suite's sine ToneGenerator. */
public class AlertTone extends com.pririvo.physicstoolboxsuite.ToneGenerator {}
