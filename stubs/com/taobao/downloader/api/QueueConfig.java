/* Stand-in for the Taobao downloader library (not served here): settings of the download queue. */
package com.taobao.downloader.api;

import com.taobao.downloader.inner.INetConnection;
import com.taobao.downloader.inner.IRetryPolicy;

public class QueueConfig {
    public boolean allowStop = true;
    public boolean autoResumeLimitReq = false;
    public Class<? extends INetConnection> netConnection;
    public Request.Network network = Request.Network.MOBILE;
    public IRetryPolicy retryPolicy;

    public static class Build {
        private final QueueConfig config = new QueueConfig();

        public Build setAllowStop(boolean allowStop) {
            config.allowStop = allowStop;
            return this;
        }

        public Build setAutoResumeLimitReq(boolean autoResume) {
            config.autoResumeLimitReq = autoResume;
            return this;
        }

        public Build setNetworkConnection(Class<? extends INetConnection> netConnection) {
            config.netConnection = netConnection;
            return this;
        }

        public Build setNetwork(Request.Network network) {
            config.network = network;
            return this;
        }

        public Build setRetryPolicy(IRetryPolicy retryPolicy) {
            config.retryPolicy = retryPolicy;
            return this;
        }

        public QueueConfig build() {
            return config;
        }
    }
}
