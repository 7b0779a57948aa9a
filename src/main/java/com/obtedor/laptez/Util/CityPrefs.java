/*
 * Reads the chosen city id once, at construction, from the private "settings" preferences. A later
 * change needs a new instance.
 */
package com.obtedor.laptez.Util;

import android.content.Context;

/** The city chosen in a multi-city shop, from the app's settings; "0" when none is set. */
public class CityPrefs {
    public String cityId;

    public CityPrefs(Context context) {
        cityId = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("cityId", "0");
    }
}
