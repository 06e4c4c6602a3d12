package com.live.cloud.weather.widget;

import android.app.Activity;
import android.os.Bundle;

import com.live.cloud.weather.widget.service.AlarmReceiver;

import java.util.Calendar;

/**
 * The launcher's start: sets the half-hourly weather alarm unless it is set, then closes.
 */
public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AlarmReceiver alarmReceiver = new AlarmReceiver();
    // Id 0 is the one isAlaramSet checks
    if (!alarmReceiver.isAlaramSet(this)) {
      alarmReceiver.setRepeatAlarm(this, 0, Calendar.getInstance());
    }
    finish();
  }
}
