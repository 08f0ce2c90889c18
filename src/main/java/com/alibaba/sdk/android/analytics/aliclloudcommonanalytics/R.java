package com.alibaba.sdk.android.analytics.aliclloudcommonanalytics;

public final class R {
    public static final class bool {
        public static final int tbrest_test = 2131034116;
    }
}
