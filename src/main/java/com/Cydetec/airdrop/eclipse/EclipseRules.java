/*
 * Pure static rules for Eclipse scheduling and rewards: night-window tests on world time,
 * once-per-day roll gating with quiet nights, chance rolls, capped awards and multiplier
 * validation.
 */
package com.Cydetec.airdrop.eclipse;

public final class EclipseRules {
  private EclipseRules() {}

  public static boolean night(long time, int start, int end) {
    // floorMod keeps negative times inside 0..23999; start is inclusive and end exclusive.
    long timeOfDay = Math.floorMod(time, 24000L);
    return timeOfDay >= start && timeOfDay < end;
  }

  public static boolean canRoll(long day, long rolledDay, long eventDay, int quietNights) {
    // A negative eventDay means no event has happened yet.
    return day > rolledDay && (eventDay < 0 || day - eventDay > quietNights);
  }

  public static boolean wins(double roll, double chance) {
    return roll < chance;
  }

  public static int award(int requested, int current, int max) {
    return Math.max(0, Math.min(requested, max - current));
  }

  public static double multiplier(double value, double maximum) {
    if (!Double.isFinite(value) || value < 1 || value > maximum) {
      throw new IllegalArgumentException("Multiplier must be between 1 and " + maximum);
    }
    return value;
  }
}
