/*
 * Adapts the PaaS SDK's tlog logging interface to the app Logger: each of the five level methods
 * calls the Logger method of the same level under one fixed tag.
 */
package ali.acg.runtime;

import com.alibaba.cloudgame.service.protocol.CGTlogProtocol;

import app.cloud.game.core.log.Logger;

public final class AcgTlogAdapter implements CGTlogProtocol {

    public final String tag;

    /**
     * The only constructor fixes the tag to "ACG", so every forwarded entry is grouped under it.
     */
    public AcgTlogAdapter() {
        this.tag = "ACG";
    }

    @Override
    public void logd(String module, String msg, String
            extraInfo) {
        Logger.debug(tag, msg, msg, extraInfo);
    }

    @Override
    public void logi(String module, String msg, String extraInfo) {
        Logger.info(tag, msg, msg, extraInfo);

    }

    @Override
    public void logv(String module, String msg, String extraInfo) {
        Logger.verbose(tag, msg, msg, extraInfo);
    }

    @Override
    public void logw(String module, String msg, String extraInfo) {
        Logger.warn(tag, msg, msg, extraInfo);
    }

    @Override
    public void loge(String module, String msg, String extraInfo) {
        Logger.error(tag, msg, msg, extraInfo);
    }
}
