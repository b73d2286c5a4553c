// Stand-in for react-native-bootsplash (a React Native library): the called members only.
package com.zoontek.rnbootsplash;

import android.app.Activity;

public class RNBootSplash {
  /** Applies the boot splash theme to the activity before its views are made. */
  public static void init(Activity activity, int themeResId) {
    activity.setTheme(themeResId);
  }
}
