package com.talretor.genuineidmobilecore.utils;

import android.app.Activity;

/**
 * Resource helper of the core library; the work is done by the capture library's helper.
 */
public class GenuineIDHelper {

    /**
     * Copies the asset folders named talretor_X into the app's files directory as X, skipping
     * files that already exist.
     *
     * @param activity the activity whose assets and files directory are used
     */
    public static void configureResources(Activity activity) {
        com.talretor.mobile.capture.helper.GenuineIDHelper.configureResources(activity);
    }
}
