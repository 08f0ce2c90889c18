package app.gaming.runtime;

import com.netease.android.cloudgame.gaming.core.IRtcReporter;

/** The benchmark of a running stream: the reporter it reads and the remote benchmark config. */
public final class BenchmarkTask {
    public IRtcReporter reporter;
    public BenchmarkConfig config;

    /** The config as the remote setting "generic_config_benchmark_config" gives it (may be null). */
    public static final class BenchmarkConfig {
        public final String json;

        public BenchmarkConfig(String json) {
            this.json = json;
        }
    }
}
