package fi.selbenix.common.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Base for JavaScript bridges. Subclasses override the empty messageReceived overloads; JavaScript calls the
 * postMessageOnUiThread overloads.
 */
class WebViewJavascriptInterface {

    private final Handler mHandler;

    public WebViewJavascriptInterface() {
        // Bound to the main looper, so messageReceived always runs on the UI thread, whichever
        // thread posts.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @param message The message name that was posted by javascript in the webview
     * @see #messageReceived(String)
     */
    @JavascriptInterface
    public void postMessageOnUiThread(final String message) {
        // Posting returns at once; the message is handled later in the main thread's queue.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(message);
            }
        });
    }

    @JavascriptInterface
    public void postMessageOnUiThread(final String message, final String param) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(message,param);
            }
        });
    }

    @JavascriptInterface
    public void postMessageOnUiThread(final String message, final String param1, final String param2) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(message,param1,param2);
            }
        });
    }

    /**
     * @param message The message name that was posted by javascript in the webview
     */
    protected void messageReceived(String message) {

    }

    protected void messageReceived(String message, String param) {

    }

    protected void messageReceived(String message, String param1, String param2) {

    }
}
