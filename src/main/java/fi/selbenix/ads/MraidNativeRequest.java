/*
 * Performs an HTTP request described by a JSON object, a "url" plus optional "options" holding
 * method, body and headers, and hands a JSON string describing the result to a callback. A
 * completed download yields an object with "response" containing "status" and "body". Otherwise
 * the string is an "error" object. A malformed URL completes immediately with the error form and
 * queues nothing.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to fire URL downloads for HTTP requests made through JavaScript.
 */
class MraidNativeRequest {
    
    private final IUrlDownloadQueue mDownloadQueue;
    
    MraidNativeRequest(IUrlDownloadQueue urlDownloadQueue) {
        mDownloadQueue = urlDownloadQueue;
    }
    
    void handleNativeRequest(JSONObject nativeRequest, final Callback completion) {
        // A missing "url" gives an empty string, and new URL then throws MalformedURLException, so
        // the request fails at once.
        String urlString = nativeRequest.optString("url");
        URL url = null;
        try {
            url = new URL(urlString);
        }
        catch(MalformedURLException e) {
            Log.error(e);
            // Passing false discards the status and body, which yields {"error":"network error"}.
            completion.onCompletion(wrapResponse(false, 0, null));
            return;
        }
        
        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        JSONObject optionsJSON = nativeRequest.optJSONObject("options");
        if(optionsJSON == null)
            optionsJSON = new JSONObject();
        // optString returns "" for a missing key, which matches no case. Any method other than
        // GET, POST or DELETE is also ignored, leaving the download's default.
        String method = optionsJSON.optString("method");
        if(method != null) {
            switch(method) {
                case "GET":
                    download.setRequestMethod(URLDownload.RequestMethod.GET);
                    break;
                    
                case "POST":
                    download.setRequestMethod(URLDownload.RequestMethod.POST);
                    break;
                
                case "DELETE":
                    download.setRequestMethod(URLDownload.RequestMethod.DELETE);
                    break;
            }
        }
        // The null fallback means no body is uploaded when the key is absent.
        String body = optionsJSON.optString("body", null);
        if(body != null)
            download.setBytesToUpload(body.getBytes());
        JSONObject headersJSON = optionsJSON.optJSONObject("headers");
        if(headersJSON != null) {
            Iterator<String> headerNamesIterator = headersJSON.keys();
            while(headerNamesIterator.hasNext()) {
                String headerName = headerNamesIterator.next();
                // Non-string values are converted to text, for example a numeric 5 becomes the
                // header value "5".
                String headerValue = headersJSON.optString(headerName);
                download.setRequestHeader(headerName, headerValue);
            }
        }
        
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                // The success flag alone picks the shape of the result, so an HTTP error status
                // with success true still reports a "response" object.
                String result = wrapResponse(success, download.getHttpStatusCode(), download.getResponseAsUTF8String());
                completion.onCompletion(result);
            }
        });
        mDownloadQueue.queueDownload(download);
    }
    
    /**
     * Returns null only if even building the error JSON throws.
     */
    private static String wrapResponse(boolean success, int httpStatusCode, String response) {
        if(success) {
            try {
                JSONObject wrappedResponse = new JSONObject();
                wrappedResponse.put("status", httpStatusCode);
                // With org.json, putting a null value removes the key, so a null response body
                // leaves "body" absent.
                wrappedResponse.put("body", response);
                JSONObject result = new JSONObject();
                result.put("response", wrappedResponse);
                return result.toString();
            }
            catch(JSONException exception) {
                Log.error(exception);

                try {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("error", "could not create response json");
                    return errorResult.toString();
                }
                catch(JSONException innerException) {
                    Log.error(innerException);
                    return null;
                }
            }
        }
        // Every path without success ends here with the same generic error, whatever the cause.
        try {
            JSONObject result = new JSONObject();
            result.put("error", "network error");
            return result.toString();
        }
        catch(JSONException exception) {
            Log.error(exception);
            return null;
        }
    }
    
    interface Callback {
        void onCompletion(String result);
    }
}
