/*
 * Checks, through Robolectric's shadow AlarmManager and PackageManager, that launching leaves
 * exactly one half-hourly alarm with id 0, that relaunching keeps it, that cancelling removes it
 * and disables BootReceiver, and that a boot broadcast brings both back.
 */
package com.live.cloud.weather.widget.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.live.cloud.weather.widget.MainActivity;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

/** Setting, keeping and cancelling the weather alarm, and the BootReceiver that follows it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulingTest {

  private final Context context = RuntimeEnvironment.getApplication();

  private List<ScheduledAlarm> alarms() {
    return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
  }

  private int bootReceiverState() {
    return context.getPackageManager()
        .getComponentEnabledSetting(new ComponentName(context, BootReceiver.class));
  }

  private void assertHalfHourlyAlarmZero() {
    assertEquals(1, alarms().size());
    ScheduledAlarm alarm = alarms().get(0);
    assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
    // The default -1 makes a missing id extra fail the check instead of passing as 0.
    assertEquals(0, shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1));
  }

  @Test
  public void launchSetsAlarmOnceAndEnablesBootReceiver() {
    Robolectric.buildActivity(MainActivity.class).setup();
    assertHalfHourlyAlarmZero();
    long firstTrigger = alarms().get(0).getTriggerAtMs();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

    // Moving the clock ten minutes means a re-set alarm would get a later trigger time, so an
    // unchanged time shows the first alarm was kept.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
    Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(1, alarms().size());
    assertEquals(firstTrigger, alarms().get(0).getTriggerAtMs());
  }

  @Test
  public void cancelThenBootSetsAlarmAgain() {
    AlarmReceiver receiver = new AlarmReceiver();
    receiver.setRepeatAlarm(context, 0, Calendar.getInstance());
    receiver.cancelAlarm(context, 0);
    assertTrue(alarms().isEmpty());
    // Cancelling must also clear whatever isAlaramSet reads, or MainActivity would skip setting
    // the alarm on the next launch.
    assertFalse(receiver.isAlaramSet(context));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());

    // The receiver is called directly; the intent's boot action is what it checks.
    new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertHalfHourlyAlarmZero();
    assertTrue(receiver.isAlaramSet(context));
  }

  @Test
  public void setAlarmFiresOnceAtCalendarsTime() {
    Calendar inTenMinutes = Calendar.getInstance();
    inTenMinutes.add(Calendar.MINUTE, 10);
    new AlarmReceiver().setAlarm(context, inTenMinutes, 5, 0, 0, 0);
    ScheduledAlarm alarm = alarms().get(0);
    // An interval of 0 marks a one-shot alarm, not a repeating one.
    assertEquals(0, alarm.getIntervalMs());
    // The test expects the trigger on the elapsed-realtime clock; one second of slack covers the
    // time between building the Calendar and reading the clock.
    long expected = SystemClock.elapsedRealtime() + Duration.ofMinutes(10).toMillis();
    assertTrue(Math.abs(alarm.getTriggerAtMs() - expected) < 1000);
  }

  @Test
  public void notificationIdsAreConsecutive() {
    // getID is static, so earlier calls in the same run shift the first value; only the step of
    // one between calls is checked.
    int first = AlarmReceiver.NotificationID.getID();
    assertEquals(first + 1, AlarmReceiver.NotificationID.getID());
  }
}
