package com.live.cloud.weather.widget.Utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's user defaults, kept in its default SharedPreferences.
 */
public class Utils {

  public static String getFromUserDefaults(Context context, String key) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
  }

  /**
   * The unit name is a child of the service's RealFeelTemperature: "Metric" or "Imperial".
   */
  public static String getUnitFromUserDefaults(Context context, String key) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "Metric");
  }
}
