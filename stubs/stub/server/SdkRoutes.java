/*
 * Stand-in: the cloud-game SDK's outside services on the local server: the MTOP gateway (SLS
 * credentials, crash report config, server time), the SLS log endpoint and the EMAS upload host.
 */
package stub.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SdkRoutes {
    /** How long issued SLS credentials stay valid. */
    public static volatile long tokenLifetimeMillis = 60 * 60 * 1000L;
    /** Issued tokens and their expiry time. */
    static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();

    private SdkRoutes() {
    }

    static void install() {
        ApiServer.route("POST", "/gw/emas.cloudgame.gaming.cgconfig.sls.querytoken/", call -> ApiServer.Reply.json(issueCredentials()));
        // The cluster-version-2 API wraps the same answer under "model".
        ApiServer.route("POST", "/gw/getSlsConfig/", call -> ApiServer.Reply.json(Map.of("model", issueCredentials())));
        ApiServer.route("POST", "/gw/getCrashReportConfig/", call ->
                ApiServer.Reply.json(Map.of("enableCrashReport", true, "crashReportLevel", 0)));
        ApiServer.route("GET", "/gw/emas.common.getTimestamp", call ->
                ApiServer.Reply.json(Map.of("timestamp", String.valueOf(System.currentTimeMillis()))));
        // SLS web-tracking style upload: accepted only with a token issued here and not expired.
        ApiServer.route("POST", "/logstores/", call -> {
            String token = header(call, "x-acs-security-token");
            Long expiry = token == null ? null : TOKENS.get(token);
            if (expiry == null || expiry <= System.currentTimeMillis()) {
                return ApiServer.Reply.status(401, "Unauthorized");
            }
            return ApiServer.Reply.json(Map.of("success", true));
        });
        ApiServer.route("POST", "/upload", call -> ApiServer.Reply.json(Map.of("success", true)));
    }

    static Map<String, Object> issueCredentials() {
        long now = System.currentTimeMillis();
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, now + tokenLifetimeMillis);
        Map<String, Object> credentials = new ConcurrentHashMap<>();
        credentials.put("token", token);
        credentials.put("accessKeyId", "STS." + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        credentials.put("accessKeySecret", UUID.randomUUID().toString().replace("-", ""));
        credentials.put("currentTime", now);
        credentials.put("expireTime", now + tokenLifetimeMillis);
        credentials.put("bizSig", "local");
        credentials.put("logEndpoint", System.getProperty("cloudgame.host"));
        credentials.put("logProject", "cloudgame-paas");
        credentials.put("logStore", "paas-sdk-android");
        return credentials;
    }

    /** A request header by name in any case. */
    public static String header(ApiServer.Call call, String name) {
        for (Map.Entry<String, String> entry : call.headers.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
