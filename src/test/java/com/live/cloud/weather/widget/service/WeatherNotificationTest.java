/*
 * Fires AlarmReceiver directly with an id and reads back what was posted under that id, covering a
 * GPS fix, the IP-lookup path, the off switch, no network and a refused connection.
 */
package com.live.cloud.weather.widget.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.live.cloud.weather.widget.StartApp;
import com.live.cloud.weather.widget.Utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.WeatherStub;

/** The alarm's weather chain, over the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class WeatherNotificationTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    WeatherStub.start();
    // Each network task runs as it is started, so idling the main looper runs the whole chain
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  /** Fires the alarm with the given id and returns what it posted under that id. */
  private Notification alarm(int id) {
    context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra("id", id));
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
  }

  @Test
  public void gpsFixPostsNearestPlacesWeather() {
    // Tokyo, at 35.68, 139.69, is about 4.2 away by hypot(0.68, 4.19), nearer than any other place
    // in WeatherStub's table, so its 17.2 and icon 6 are expected.
    StartApp.gpsFix(context, 35.0, 135.5);
    Notification n = alarm(7);
    assertEquals("Live Weather", shadowOf(n).getContentTitle());
    assertEquals("17.2°C (Mostly cloudy)", shadowOf(n).getContentText());
    assertEquals(Constant.weatherIcon[6], n.icon);
  }

  @Test
  public void noFixUsesIpLookupsPlaceInStoredUnit() {
    StartApp.store(context, "temparature_unit", "Imperial");
    // With no GPS fix, the loopback caller address starts with 127. and matches London, whose
    // 9.5°C gives 9.5 × 9 / 5 + 32 = 49.1°F.
    assertEquals("49.1°F (Light rain)", shadowOf(alarm(3)).getContentText());
  }

  @Test
  public void switchedOffOrOfflinePostsNothing() throws Exception {
    StartApp.gpsFix(context, 51.5, 0);
    StartApp.store(context, "notification_on_off", "off");
    assertNull(alarm(1));
    // An empty string is what an unset key reads as, so the second null is down to the missing
    // network alone.
    StartApp.store(context, "notification_on_off", "");
    shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    assertNull(alarm(1));
  }

  @Test
  public void refusedConnectionPostsNothing() throws Exception {
    StartApp.gpsFix(context, 51.5, 0);
    WeatherStub.stop();
    try {
      assertNull(alarm(1));
    } finally {
      // WeatherStub.start returns early while a server exists, so after stop this restart is what
      // lets later tests reach it again.
      WeatherStub.start();
    }
  }
}
