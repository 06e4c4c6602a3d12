/*
 * Maps the weather service's icon number straight to a drawable id: the number is the array index,
 * so weatherIcon[6] is R.drawable.icon_6 and no offset is applied.
 */
package com.live.cloud.weather.widget.Utils;

import com.live.cloud.weather.widget.R;

/**
 * The array has 45 slots, so a number below 0 or above 44 throws ArrayIndexOutOfBoundsException
 * rather than falling back to a default icon.
 */
public class Constant {

  /**
   * Small icons indexed by the service's WeatherIcon number, 1 to 44; 0 is not sent.
   */
  public static int[] weatherIcon = {0,
      R.drawable.icon_1, R.drawable.icon_2, R.drawable.icon_3, R.drawable.icon_4,
      R.drawable.icon_5, R.drawable.icon_6, R.drawable.icon_7, R.drawable.icon_8,
      R.drawable.icon_9, R.drawable.icon_10, R.drawable.icon_11, R.drawable.icon_12,
      R.drawable.icon_13, R.drawable.icon_14, R.drawable.icon_15, R.drawable.icon_16,
      R.drawable.icon_17, R.drawable.icon_18, R.drawable.icon_19, R.drawable.icon_20,
      R.drawable.icon_21, R.drawable.icon_22, R.drawable.icon_23, R.drawable.icon_24,
      R.drawable.icon_25, R.drawable.icon_26, R.drawable.icon_27, R.drawable.icon_28,
      R.drawable.icon_29, R.drawable.icon_30, R.drawable.icon_31, R.drawable.icon_32,
      R.drawable.icon_33, R.drawable.icon_34, R.drawable.icon_35, R.drawable.icon_36,
      R.drawable.icon_37, R.drawable.icon_38, R.drawable.icon_39, R.drawable.icon_40,
      R.drawable.icon_41, R.drawable.icon_42, R.drawable.icon_43, R.drawable.icon_44};
}
