/*
 * Supplies consecutive integers from minValue to maxValue inclusive as wheel items: index i is
 * minValue + i, optionally passed through String.format.
 */
package com.quavatra.base.view.datepicker;

/**
 * min 到 max（含）的整数，可按 format 格式化，如 "%02d"
 */
public class NumericPickerAdapter implements PickerAdapter {

    private int minValue;
    private int maxValue;
    private String format;

    public NumericPickerAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    public NumericPickerAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            int value = minValue + index;
            // With format "%02d" and minValue 0, index 5 yields "05"; without a format it is plain
            // Integer.toString.
            return format != null ? String.format(format, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // Inclusive count: 1 to 12 gives 12 items. If maxValue is below minValue the result is
        // zero or negative, and getItem returns null for every index.
        return maxValue - minValue + 1;
    }

    @Override
    public int getMaximumLength() {
        // Counts the digits of the larger magnitude, plus one for a minus sign when minValue is
        // negative: -5 to 10 gives 2 + 1 = 3. The format string is not taken into account.
        int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
        int length = Integer.toString(max).length();
        if (minValue < 0) {
            length++;
        }
        return length;
    }
}
