package examples;

import com.netease.android.cloudgame.AppLauncher;

import com.alibaba.emas.mtop.mtop.global.MtopConfig;
import com.alibaba.emas.mtop.mtop.util.ServerTimeUtil;
import com.alibaba.sdk.android.logger.LogLevel;
import com.alibaba.sdk.android.logger.format.ArgFormatter;
import com.alibaba.sdk.android.logger.internal.CompositeLogger;
import com.alibaba.sdk.android.logger.internal.LogConfig;
import com.alibaba.sdk.android.logger.internal.MessageInterceptor;
import com.alibaba.sdk.android.logger.internal.TagFormatter;
import com.alibaba.sdk.android.tbrest.sign.Signer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.ApiServer;

/**
 * Signs a string with a secret (HMAC-SHA1, hex) and builds and registers an MTOP config from the
 * app's emasmtopsdk.property asset, then asks the local gateway for its time; its lines go out
 * through the logger library (a CompositeLogger to stdout, tagged by a TagFormatter, split into lines
 * by a MessageInterceptor):
 * mvn -q test-compile exec:java -Dexec.mainClass=examples.SignAndMtopConfigExample -Dexec.args="TEXT SECRET APPKEY"
 */
public class SignAndMtopConfigExample {
    public static void main(String[] args) {
        // Robolectric loads Run in its own class loader: the arguments travel as system properties.
        System.setProperty("example.text", args.length > 0 ? args[0] : "hello");
        System.setProperty("example.secret", args.length > 1 ? args[1] : "secret");
        System.setProperty("example.appKey", args.length > 2 ? args[2] : "demo-app-key");
        AppLauncher.runAndExit(Run.class);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        final CompositeLogger logger = new CompositeLogger(new LogConfig());
        final MessageInterceptor lines = new MessageInterceptor(new ArgFormatter());
        final String tag = new TagFormatter("example").formatTag(SignAndMtopConfigExample.class);

        void print(Object... args) {
            lines.print(LogLevel.INFO, tag, args, logger);
        }

        @Test
        public void signAndBuild() throws Exception {
            logger.setLogger((level, name, msg) -> System.out.println(level + " " + name + ": " + msg));
            ApiServer.start();
            String appKey = System.getProperty("example.appKey");
            String text = System.getProperty("example.text");
            print("sign(\"" + text + "\") =", new Signer(appKey, System.getProperty("example.secret"), true).sign(text));

            MtopConfig config = new MtopConfig.Builder()
                    .context(RuntimeEnvironment.getApplication())
                    .appKey(appKey)
                    .appSecret(System.getProperty("example.secret"))
                    .build();
            config.initConfig();
            print("MTOP config \"" + config.instanceId + "\": appKey " + config.getAppKey()
                    + ", gateway " + config.mtopDomain + "/" + config.entrance,
                    "\nregistered", MtopConfig.getMtopConfigByID(config.instanceId) == config);
            print("properties from the asset:", config.getMtopProperties());
            print("gateway server time:", ServerTimeUtil.getServerTime(config));
        }
    }
}
