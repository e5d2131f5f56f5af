/*
 * Parses a number with an optional minus sign and decimal part, followed by a unit, with spaces
 * allowed around both. It hands the pair to TypedValue.applyDimension with the matching unit
 * constant. Text that does not match throws NumberFormatException.
 */
package com.pro.volumiui10pro;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a dimension written as in a layout ("56dp", "12sp", "4px") into pixels for the given
 * display, the way Android converts it.
 */
public class DimensionConverter {

    /**
     * Group 1 is the number, group 2 only its fractional part and group 3 the unit, so forms such
     * as ".5dp" or "5.dp" do not match.
     */
    private static final Pattern DIMENSION = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)?)\\s*(px|dp|dip|sp|pt|in|mm)\\s*$");

    public static float stringToDimension(String dimension, DisplayMetrics metrics) {
        Matcher matcher = DIMENSION.matcher(dimension);
        if (!matcher.matches()) {
            throw new NumberFormatException("Not a dimension: " + dimension);
        }
        float value = Float.parseFloat(matcher.group(1));
        switch (matcher.group(3)) {
            case "px":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value, metrics);
            case "sp":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, metrics);
            case "pt":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, value, metrics);
            case "in":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, value, metrics);
            case "mm":
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, value, metrics);
            // Both "dp" and "dip" land here; for example "56dp" with a density of 2.0 gives 112.
            default:
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
        }
    }
}
