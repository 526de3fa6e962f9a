package net.dallatix.physicstoolboxsuitepro.utility.color;

/**
 * Used to determine which side of the given range the current color falls upon.
 */
public enum ColorRange {
  /**
   * Lower side of the range.
   */
  MIN,
  /**
   * Upper side of the range.
   */
  MAX
}
