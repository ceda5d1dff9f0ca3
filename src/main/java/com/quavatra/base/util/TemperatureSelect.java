/*
 * Shows a temperature picker dialog and reports the chosen value as text through a callback. All
 * callers share one lazily created instance, but each selectTemperature call builds a fresh
 * picker. On confirmation the picker's integer and decimal parts are joined with a dot and passed
 * to the callback, and then the picker reference is cleared.
 */
package com.quavatra.base.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.base.view.datepicker.UITemputerPicker;

public class TemperatureSelect {
    private static TemperatureSelect tempSelect;
    private UITemputerPicker tempPicker;

    public static TemperatureSelect getInstance() {
        if (tempSelect == null) {
            tempSelect = new TemperatureSelect();
        }
        return tempSelect;
    }

    private TemperatureSelect() {
    }

    public interface ITemputerCallback {
        void onCallback(String data);
    }

    public void selectTemperature(final Context context,
                                  final ITemputerCallback callback) {
        tempPicker = null;
        tempPicker = new UITemputerPicker(context);
        tempPicker.setOnPickerSelectListener(new OnPickerSelectListener() {

            @Override
            public void onSelect(View v, int id) {
                String integer = tempPicker.getInteger();
                String decimal = tempPicker.getDecimal();
                if (callback != null) {
                    // For integer "36" and decimal "5" the callback receives "36.5".
                    callback.onCallback(integer + "." + decimal);
                }
                tempPicker = null;
            }
        });
        // The context is cast to Activity, so callers must pass an Activity; nothing is shown
        // while it is finishing.
        if (!tempPicker.isShown() && !((Activity) context).isFinishing()) {
            tempPicker.show();
        }
    }
}
