/*
 * Posts a weather notification each time a scheduled broadcast fires, and also schedules and
 * cancels those broadcasts. On receipt it takes coordinates from the device location, or from an
 * IP lookup when location is unavailable. It resolves them to a location key and then fetches
 * current conditions for that key. Each network step runs in its own background task, whose
 * onPostExecute starts the next. The context, alarm id and connection detector are kept in fields
 * so the tasks, which finish after onReceive returns, can still reach them.
 */
package com.live.cloud.weather.widget.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.live.cloud.weather.widget.R;
import com.live.cloud.weather.widget.Utils.Constant;
import com.live.cloud.weather.widget.Utils.HttpUtility;
import com.live.cloud.weather.widget.Utils.Utils;
import com.live.cloud.weather.widget.customclass.ConnectionDetector;
import com.live.cloud.weather.widget.customclass.GPSTracker;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends WakefulBroadcastReceiver {

  /**
   * Saved by onReceive and read later by the background tasks when they build the notification.
   */
  Context mContext;
  /**
   * Alarm id taken from the intent's "id" extra, 0 when absent; it is used as both the
   * notification id and the content PendingIntent request code.
   */
  int       Id;
  Boolean isInternetPresent = false;

  ConnectionDetector cd;

  private Calendar mCalendar;

  AlarmManager    mAlarmManager;
  PendingIntent   mPendingIntent;

  @Override
  public void onReceive(Context context, Intent intent) {
    this.mContext = context;

    // The fetch chain below runs only when this stored preference is an empty string; any other
    // stored value skips it entirely.
    String notification = Utils
        .getFromUserDefaults(context, "notification_on_off");

    if (notification.equals("")) {
      Id = intent.getIntExtra("id", 0);

      cd = new ConnectionDetector(mContext);
      isInternetPresent = cd.isConnectingToInternet();

      // Device location is preferred; the IP lookup is used only when no location provider is
      // available.
      GPSTracker gpsTracker = new GPSTracker(context, context);
      if (gpsTracker.canGetLocation()) {
        double lat = gpsTracker.getLatitude();
        double lng = gpsTracker.getLongitude();
        // Connectivity is checked again right before the network call rather than reusing the
        // earlier result.
        isInternetPresent = cd.isConnectingToInternet();
        if (isInternetPresent) {
          getData(String.valueOf(lat), String.valueOf(lng));
        }
      } else {
        if (isInternetPresent) {
          getLatLong();
        }
      }
    }
  }

  /**
   * Last step of the chain: fetches current conditions for the location key returned by the
   * geoposition search.
   */
  private void getData(String key) {
    String url = "https://api.accuweather.com/currentconditions/v1/" + key +
            ".json?apikey=" +
            "YOUR_ACCUWEATHER_API_KEY" +
            "&language=en-gb&details=true&getphotos=false";
    new GetCurrentWeatherData().execute(url);
  }

  private void getLatLong() {
    String url = "http://www.geoplugin.net/json.gp";
    new GetLatLongPlug().execute(url);
  }

  /**
   * First network step once coordinates are known; the comma between them is sent URL-encoded, so
   * 51.5 and -0.12 give q=51.5%2C-0.12.
   */
  private void getData(String latitude, String longitude) {
    String url = "https://api.accuweather.com/locations/v1/cities/" +
            "geoposition/search.json?apikey=" +
            "YOUR_ACCUWEATHER_API_KEY" +
            "&q=" + latitude + "%2C" + longitude +
            "&language=en-gb&details=true&toplevel=false";
    // Keep the API key out of the log
    Log.e("url", url.replaceAll("apikey=[^&]*", "apikey=***"));
    new GetKey().execute(url);
  }

  /**
   * Schedules one broadcast at the calendar's wall-clock time by turning it into an offset on the
   * elapsed-realtime clock. Example: a calendar five minutes ahead gives a diff of 300000 ms, so
   * the alarm fires at elapsedRealtime()+300000. A past calendar gives a negative offset, a
   * trigger time already passed. Only context, calendar and ALARM_ID are read.
   */
  public void setAlarm(Context context, Calendar calendar, int ALARM_ID, int position, long subject_id, int session_year) {
    mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
    // calling again reschedules instead of adding a second alarm. This intent carries no "id"
    // extra, so onReceive will read id 0.
    mPendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_CANCEL_CURRENT);

    long curTimeStamp= Calendar.getInstance().getTimeInMillis();
    long calendarTimeStamp = calendar.getTimeInMillis();

    long diffTimeStamp = calendarTimeStamp-curTimeStamp;

    mAlarmManager.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() +diffTimeStamp,
            mPendingIntent);

    // Every scheduling call enables the boot receiver; cancelAlarm disables it again.
    ComponentName receiver = new ComponentName(context, BootReceiver.class);
    PackageManager pm = context.getPackageManager();

    pm.setComponentEnabledSetting(receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
  }

  /**
   * Uses the same offset conversion as setAlarm, but the broadcast then repeats every half hour.
   * It runs on the elapsed-realtime clock, which does not wake a sleeping device.
   */
  public void setRepeatAlarm(Context context, int ALARM_ID, Calendar calendar) {
    mCalendar = calendar;
    mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(context, AlarmReceiver.class);
    // Carries the alarm id to onReceive, where it becomes the notification id.
    intent.putExtra("id", ALARM_ID);
    mPendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    long curTimeStamp= Calendar.getInstance().getTimeInMillis();
    long calendarTimeStamp = mCalendar.getTimeInMillis();
    long diffTimeStamp = calendarTimeStamp-curTimeStamp;

    mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() +diffTimeStamp,
            AlarmManager.INTERVAL_HALF_HOUR,
            mPendingIntent);

    ComponentName receiver = new ComponentName(context, BootReceiver.class);
    PackageManager pm = context.getPackageManager();

    pm.setComponentEnabledSetting(receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
  }

  public void cancelAlarm(Context context, int ALARM_ID) {
    mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Flag 0 looks up an existing PendingIntent. Intent matching ignores extras, so this finds the
    // one made by setRepeatAlarm for the same ALARM_ID even though no "id" extra is set here.
    mPendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, new Intent(context, AlarmReceiver.class), 0);
    mAlarmManager.cancel(mPendingIntent);
    // Dropping the PendingIntent too lets isAlaramSet see the alarm is gone.
    mPendingIntent.cancel();

    ComponentName receiver = new ComponentName(context, BootReceiver.class);
    PackageManager pm = context.getPackageManager();

    pm.setComponentEnabledSetting(receiver,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
  }

  /**
   * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result means
   * one with request code 0 for this receiver still exists.
   */
  public boolean isAlaramSet(Context context){
    return PendingIntent.getBroadcast(context, 0,
            new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_NO_CREATE) != null;

  }

  /**
   * Hands out process-wide increasing ids starting at 1; the atomic counter gives concurrent
   * callers distinct values.
   */
  public static class NotificationID {
    public static AtomicInteger c = new AtomicInteger(0);
    public static int getID() {
      return c.incrementAndGet();
    }
  }

  /**
   * Resolves coordinates to a location key. It runs the geoposition search on a background thread,
   * then on the main thread reads "Key" from the returned object and starts the current-conditions
   * request.
   */
  private class GetKey extends AsyncTask<String, Integer, String> {
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
      StringBuilder sb = new StringBuilder();
      try {
        HttpUtility.sendGetRequest(params[0]);
      } catch (IOException ex) {
        ex.printStackTrace();
      }

      try {
        // If reading throws IOException, the exception is only printed and the builder stays
        // empty, so an empty string is returned.
        String[] response = HttpUtility.readMultipleLinesRespone();
        for (String line : response) {
          // Lines are concatenated with no separator before parsing.
          sb.append(line);
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      // HttpUtility is driven only through static calls with no connection passed between them, so
      // the request, read and disconnect rely on state held inside that class.
      HttpUtility.disconnect();
      return sb.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      JSONObject jObject = null;
      try {
        // An empty result, as left after a failed read, ends the chain with no notification.
        if (result.length() > 0) {
          jObject = new JSONObject(result);
          String key = jObject.getString("Key");
          getData(key);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Used when device location is unavailable: asks an IP geolocation service for coordinates and
   * passes them to the geoposition search.
   */
  private class GetLatLongPlug extends AsyncTask<String, Integer, String> {
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
      StringBuilder sb = new StringBuilder();
      try {
        HttpUtility.sendGetRequest(params[0]);
      } catch (IOException ex) {
        ex.printStackTrace();
      }

      try {
        String[] response = HttpUtility.readMultipleLinesRespone();
        for (String line : response) {
          sb.append(line);
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      HttpUtility.disconnect();
      return sb.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      JSONObject jObject = null;
      try {
        if (result.length() > 0) {
          jObject = new JSONObject(result);
          // Connectivity is rechecked here so the next request starts only if the device is still
          // connected.
          isInternetPresent = cd.isConnectingToInternet();
          if (isInternetPresent) {
            String lat = jObject.getString("geoplugin_latitude");
            String lng = jObject.getString("geoplugin_longitude");
            getData(lat, lng);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Final task: parses the current-conditions array and posts a notification for each element.
   */
  private class GetCurrentWeatherData extends AsyncTask<String, Integer, String> {
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
      StringBuilder sb = new StringBuilder();
      try {
        HttpUtility.sendGetRequest(params[0]);
      } catch (IOException ex) {
        ex.printStackTrace();
      }

      try {
        String[] response = HttpUtility.readMultipleLinesRespone();
        for (String line : response) {
          sb.append(line);
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      HttpUtility.disconnect();
      return sb.toString();
    }

    @Override
    protected void onPostExecute(String result) {
      JSONArray jArraryWeatherData = null;
      try {
        if (result.length() > 0) {
          jArraryWeatherData = new JSONArray(result);
          if (jArraryWeatherData.length() > 0 && jArraryWeatherData != null) {
            JSONObject jObjWeatherData = null;
            // Every element posts under the same Id, so each notify replaces the previous one and
            // only the last element stays shown.
            for (int i = 0; i < jArraryWeatherData.length(); i++) {
              jObjWeatherData = jArraryWeatherData.getJSONObject(i);
              JSONObject jObjTemp = jObjWeatherData.getJSONObject("RealFeelTemperature");
              // The stored unit preference names the child object to read. It must match a key
              // under RealFeelTemperature, or getJSONObject throws and the catch below drops the
              // notification.
              JSONObject jObjTempUnit = jObjTemp.getJSONObject(Utils.getUnitFromUserDefaults(mContext,
                      "temparature_unit"));

                Intent resultIntent = new Intent();
                // The content intent wraps an empty Intent; FLAG_UPDATE_CURRENT reuses any
                // PendingIntent with request code Id and updates its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, Id, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // WeatherIcon is parsed as an int and used directly as an index into
                // Constant.weatherIcon. For the text, Value 21, Unit C and WeatherText Sunny give
                // "21°C (Sunny)".
                NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext)
                        .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                                R.drawable.iv_notification))
                        .setSmallIcon(Constant.weatherIcon[Integer.parseInt(jObjWeatherData
                                .getString("WeatherIcon"))])
                        .setContentTitle(mContext.getResources().getString(R.string.app_name))
                        .setContentText(jObjTempUnit.getString("Value") + "°" +
                                jObjTempUnit.getString("Unit") + " (" +
                                jObjWeatherData.getString("WeatherText") + ")")
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent).setAutoCancel(true).setOnlyAlertOnce(true);
                notification.setPriority(Notification.PRIORITY_MAX);
                Notification n = notification.build();
                // Default sound and vibration flags are added to the built notification on top of
                // the sound set on the builder.
                n.defaults |= Notification.DEFAULT_SOUND;
                n.defaults |= Notification.DEFAULT_VIBRATE;
                NotificationManager notificationManager = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(Id, n);
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
