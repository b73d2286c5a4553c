// Stand-in for Google Play services' advertising id client (a device service): the called members only.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import java.io.IOException;
import java.util.UUID;

/** The device's advertising id, made once and kept on the device, and the user's choice to limit ad tracking. */
public class AdvertisingIdClient {
  public static final class Info {
    private final String id;
    private final boolean limitAdTrackingEnabled;

    Info(String id, boolean limitAdTrackingEnabled) {
      this.id = id;
      this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getId() { return id; }
    public boolean isLimitAdTrackingEnabled() { return limitAdTrackingEnabled; }
  }

  /** Fails with an IOException when the device has no Play services. */
  public static Info getAdvertisingIdInfo(Context context) throws IOException {
    try {
      context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IOException("Google Play services is not installed", e);
    }
    SharedPreferences settings = context.getSharedPreferences("adid_settings", Context.MODE_PRIVATE);
    synchronized (AdvertisingIdClient.class) {
      if (!settings.contains("adid_key")) settings.edit().putString("adid_key", UUID.randomUUID().toString()).commit();
    }
    return new Info(settings.getString("adid_key", null), settings.getBoolean("enable_limit_ad_tracking", false));
  }
}
