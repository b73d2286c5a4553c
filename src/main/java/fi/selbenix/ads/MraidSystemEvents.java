package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import fi.selbenix.common.CommonIntentLauncher;

import java.nio.charset.StandardCharsets;

/**
 * What an MRAID ad asks of the system: open a URL, dial, play a video.
 */
final class MraidSystemEvents {
    private MraidSystemEvents() {
    }

    /**
     * http(s) links open in a custom tab, or in the external browser when the target is
     * "browser"; other schemes (mailto, sms, ...) go to whichever app handles them.
     */
    static void openUrl(String url, String target, Context context) {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            if ("browser".equals(target)) {
                CommonIntentLauncher.INSTANCE.openUrlInExternalBrowser(url, context);
            } else {
                CommonIntentLauncher.INSTANCE.openUrl(url, context, true);
            }
        } else {
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), context);
        }
    }

    static void openPhoneDialer(String url, Context context) {
        launch(new Intent(Intent.ACTION_DIAL, Uri.parse(url)), context);
    }

    /**
     * mraid.playVideo's URI comes base64 encoded; it is handed to a video player.
     */
    static void playVideo(String base64Data, Context context) {
        String uri = new String(Base64.decode(base64Data, Base64.DEFAULT), StandardCharsets.UTF_8);
        launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "video/*"), context);
    }

    private static void launch(Intent intent, Context context) {
        CommonIntentLauncher.INSTANCE.launchIntent(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), context);
    }
}
