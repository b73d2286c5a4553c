// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react;

import android.app.Activity;
import android.widget.TextView;

/** Takes the host from the application and shows a root view for the main component. */
public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() { return mainComponentName; }

  public ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  /** The root view the JavaScript app would render into; here it names the component it hosts. */
  protected void loadApp(String appKey) {
    getReactNativeHost().getReactApplicationContext();
    TextView root = new TextView(activity);
    root.setText(appKey);
    root.setTag(appKey);
    activity.setContentView(root);
  }

  public void onCreate() { loadApp(mainComponentName); }
}
