/*
 * Drives a full run of the app: it starts WeatherStub, seeds location and user defaults from
 * system properties, launches MainActivity, lets one simulated hour pass so the alarm chain can
 * fire, then prints every notification still showing.
 */
package com.live.cloud.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.WeatherStub;

/** Runs the app on its host here, Robolectric, for an hour, as a device would (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  /** The device's GPS fix. */
  public static void gpsFix(Context context, double lat, double lng) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lng);
    shadowOf(context.getSystemService(LocationManager.class))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
  }

  /** A user default, as the settings screen (not part of this code) stores it. */
  public static void store(Context context, String key, String value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
  }

  @Test
  public void start() throws Exception {
    WeatherStub.start();
    Context context = RuntimeEnvironment.getApplication();
    // Setting lat without lng makes parseDouble get null and throw NullPointerException.
    if (System.getProperty("lat") != null) {
      gpsFix(context, Double.parseDouble(System.getProperty("lat")),
          Double.parseDouble(System.getProperty("lng")));
    }
    // Only these two keys are copied; an unset property leaves the stored value as it was.
    for (String key : new String[] {"temparature_unit", "notification_on_off"}) {
      if (System.getProperty(key) != null) {
        store(context, key, System.getProperty(key));
      }
    }
    // Alarms fire on their own once the simulated clock passes their trigger time.
    ShadowAlarmManager.setAutoSchedule(true);
    // Network tasks finish before the clock moves on
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Robolectric.buildActivity(MainActivity.class).setup();
    // Idling the main looper for an hour advances the clock, so each half-hourly alarm falling
    // inside the hour is delivered.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

    StatusBarNotification[] posted = shadowOf(context.getSystemService(NotificationManager.class))
        .getActiveNotifications();
    for (StatusBarNotification sbn : posted) {
      Notification n = sbn.getNotification();
      // The icon is printed as its resource name, such as icon_6, not as its numeric id.
      System.out.println("Notification " + sbn.getId() + ": " + shadowOf(n).getContentTitle() + " | "
          + shadowOf(n).getContentText() + " | " + context.getResources().getResourceEntryName(n.icon));
    }
    // An empty array prints this line so that a run with no notification still leaves visible
    // output.
    if (posted.length == 0) {
      System.out.println("No notification was posted.");
    }
  }
}
