/* Stand-in for the Taobao downloader library (not served here): the connection a download runs over. */
package com.taobao.downloader.inner;

import java.io.IOException;

public interface INetConnection {
    void openConnection(String method, String url, int connectTimeout, int readTimeout, boolean followRedirects) throws IOException;

    void setBody(String contentType, byte[] body) throws IOException;

    int getResponseCode() throws IOException;

    int read(byte[] buffer) throws IOException;

    String getHeaderField(String name);

    void addRequestProperty(String name, String value);

    void connect() throws IOException;

    void disconnect();
}
