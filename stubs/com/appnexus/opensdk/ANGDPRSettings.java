// Stand-in for the Xandr (AppNexus) ad SDK (an ad service, not served here): the called members only.
package com.appnexus.opensdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** GDPR consent, kept in the app's default preferences as the SDK does. */
public class ANGDPRSettings {
  private static SharedPreferences prefs(Context context) { return PreferenceManager.getDefaultSharedPreferences(context); }

  public static void setConsentRequired(Context context, Boolean required) { prefs(context).edit().putBoolean("ANGDPR_ConsentRequired", required).apply(); }
  public static Boolean getConsentRequired(Context context) { return prefs(context).getBoolean("ANGDPR_ConsentRequired", false); }
  public static void setConsentString(Context context, String consent) { prefs(context).edit().putString("ANGDPR_ConsentString", consent).apply(); }
  public static String getConsentString(Context context) { return prefs(context).getString("ANGDPR_ConsentString", ""); }
  public static void setPurposeConsents(Context context, String consents) { prefs(context).edit().putString("ANGDPR_PurposeConsents", consents).apply(); }
  public static String getPurposeConsents(Context context) { return prefs(context).getString("ANGDPR_PurposeConsents", ""); }
}
