/*
 * Immutable pairing of a response body stream with its declared length, handed to successful
 * download listeners.
 */
package app.net.download;

import java.io.InputStream;

@SuppressWarnings("unused")
public class HttpResponse {

    public final InputStream stream;
    public final int contentLength;

    public HttpResponse(InputStream stream, int contentLength) {
        this.stream = stream;
        this.contentLength = contentLength;
    }

}
