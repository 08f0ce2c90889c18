package com.alibaba.cloudgame.base.global;

import com.alibaba.cloudgame.service.model.CGServiceClusterType;

/**
 * The SDK's global settings. The cluster type chooses the analytics backend and the SLS
 * credential API; it is set before the SDK's first use and is the co-construction cluster until
 * then.
 */
public class CGConfig {
    private static final CGConfig INSTANCE = new CGConfig();

    private volatile CGServiceClusterType serviceClusterType = CGServiceClusterType.CO_CONSTRUCTION_CLUSTER;

    public static CGConfig getInstance() {
        return INSTANCE;
    }

    public CGServiceClusterType getServiceClusterType() {
        return serviceClusterType;
    }

    public void setServiceClusterType(CGServiceClusterType type) {
        if (type != null) {
            serviceClusterType = type;
        }
    }
}
