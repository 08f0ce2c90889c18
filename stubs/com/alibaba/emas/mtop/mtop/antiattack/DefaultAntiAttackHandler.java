/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): the default handler (no challenge page here).
 */
package com.alibaba.emas.mtop.mtop.antiattack;

import android.content.Context;

public class DefaultAntiAttackHandler implements AntiAttackHandler {
    public final Context context;

    public DefaultAntiAttackHandler(Context context) {
        this.context = context;
    }
}
