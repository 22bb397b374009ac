package com.galvinix.dvbplayer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import java.util.Locale;

/**
 * Wraps a context so that its configuration uses the given locale.
 */
public class CommonContextWrapper extends ContextWrapper {
    private static final String TAG = "CommonContextWrapper";

    public CommonContextWrapper(Context base) {
        super(base);
    }

    /**
     * newLocale must be non-null, since its country is logged before any other use. Returns a
     * wrapper around a new configuration context, leaving the passed context's resources
     * unchanged.
     */
    public static ContextWrapper wrap(Context context, Locale newLocale) {
        // Update context configuration
        Configuration configuration = context.getResources().getConfiguration();
        Context newContext = null;

        Log.w(TAG, newLocale.getCountry());
        // On newer versions the locale is also set as the default locale list
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            configuration.setLocale(newLocale);

            LocaleList localeList = new LocaleList(newLocale);
            // This also changes the process-wide default locale list, so locale lookups outside
            // the returned context follow it too.
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);

            newContext = context.createConfigurationContext(configuration);

        } else {
            configuration.setLocale(newLocale);

            newContext = context.createConfigurationContext(configuration);
        }

        // Return the wrapped context
        return new ContextWrapper(newContext);
    }
}
