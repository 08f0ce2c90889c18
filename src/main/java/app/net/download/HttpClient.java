/*
 * Callback-style HTTP fetch contract: download reports either a response or an exception to its
 * listener.
 */
package app.net.download;

import java.util.Map;

@SuppressWarnings("unused")
public interface HttpClient {
    void download(String url, Map<String, String> postData, ResponseListener responseListener);

    interface ResponseListener {
        void onSuccess(HttpResponse response);

        void onError(Exception e);
    }
}
