package com.live.cloud.weather.widget.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Sets the half-hourly alarm again after a reboot; enabled only while an alarm is set.
 */
public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      new AlarmReceiver().setRepeatAlarm(context, 0, Calendar.getInstance());
    }
  }
}
