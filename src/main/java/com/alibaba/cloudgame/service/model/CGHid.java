/*
 * Enumerates five input kinds, each pairing a description string with a numeric index running from
 * 1 to 5.
 */
package com.alibaba.cloudgame.service.model;

public enum CGHid {
    HID_VIRTUAL("virtualGamePadEnabled",1),
    HID_TOUCH("touchEventEnabled",2),
    HID_PHYSICAL("physicalGamePadEnabled",3),
    HID_MOUSE("mouseEnable",4),
    HID_KEYBOARD("keyboardEnable",5);
    public String mDesc;
    public int mIndex;
    CGHid(String desc,int index){
        this.mDesc=desc;
        this.mIndex=index;
    }

    /**
     * Returns the stored description; the index is read directly through mIndex.
     */
    public String getDesc() {
        return mDesc;
    }
}
