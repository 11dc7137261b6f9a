/*
 * Holds an integer range clamp.
 */
package com.brirora.mobile.util;

public class MathUtils {
    public static int Clamp(int value, int min, int max) {
        int clampedValue = value;
        // The max test runs first: Clamp(15, 0, 10) returns 10, and Clamp(-3, 0, 10) returns 0.
        if (value >= max) {
            clampedValue = max;
        } else if (value <= min) {
            clampedValue = min;
        }
        return clampedValue;
    }
}
