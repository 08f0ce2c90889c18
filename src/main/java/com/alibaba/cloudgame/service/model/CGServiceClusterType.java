/*
 * Enumerates four service cluster kinds, each with an index from 1 to 4 and a description string.
 */
package com.alibaba.cloudgame.service.model;

public enum CGServiceClusterType {

    CO_CONSTRUCTION_CLUSTER(1,"coopCluster"),
    SELF_BUILT_CLUSTER(2,"selfCluster"),
    CO_CONSTRUCTION_MUL_CLUSTER(3,"coopMulCluster"),
    CLUSTER_VERSION_2(4,"clusterVersion2");

    public String mDesc;
    public int mIndex;

    /**
     * Takes the index first, the reverse of CGHid's argument order.
     */
    CGServiceClusterType(int index, String desc){
        this.mDesc=desc;
        this.mIndex=index;

    }

    public String getDesc() {
        return mDesc;
    }

    /**
     * Always returns the same fixed key, whatever constant it is called through.
     */
    public static String getServiceCulsterKey(){
        return "serverClusterType";
    }


}
