/*
 * Enumerates navigation satellite systems and individual satellites, plus an UNKNOWN constant.
 */
package net.dallatix.physicstoolboxsuitepro;

public enum GnssType {
    NAVSTAR,
    GLONASS,
    QZSS,
    BEIDOU,
    GALILEO,
    GAGAN,
    ANIK,
    GALAXY_15,
    INMARSAT_3F2,
    INMARSAT_4F3,
    SES_5,
    UNKNOWN
}
