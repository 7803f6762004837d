package com.talretor.genuineidmobilecore.utils;

import android.os.Build;

/**
 * Device information.
 */
public class Utils {

    /**
     * Manufacturer and model, e.g. "LGE Nexus 5X"; the model alone when it already starts with the
     * manufacturer (manufacturer "Google", model "Google Pixel" give "Google Pixel"). The first
     * letter is capitalised.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s.length() == 0) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
