/*
 * Reports whether the device is online, asking the connectivity service afresh on each call so a
 * change in network is seen at once.
 */
package com.live.cloud.weather.widget.customclass;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

  private Context mContext;

  public ConnectionDetector(Context context) {
    this.mContext = context;
  }

  /**
   * True when the active network is connected.
   */
  public boolean isConnectingToInternet() {
    ConnectivityManager connectivity = (ConnectivityManager) mContext
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Null here means no active network.
    NetworkInfo info = connectivity.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
