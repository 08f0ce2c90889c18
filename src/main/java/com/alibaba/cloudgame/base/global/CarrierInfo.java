package com.alibaba.cloudgame.base.global;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The mobile carrier, read once from TelephonyManager. extras holds the operator codes that the
 * device reports (empty ones are left out).
 */
public class CarrierInfo {
    public Map<String, Object> extras = new HashMap<>();

    public CarrierInfo(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        if (manager != null) {
            putIfPresent("network_operator", manager.getNetworkOperator());
            putIfPresent("sim_operator", manager.getSimOperator());
        }
    }

    private void putIfPresent(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            extras.put(key, value);
        }
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        try {
            return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The network operator's name, else the SIM operator's name, else "unknown".
     */
    public String getCarrier(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        if (manager != null) {
            if (!TextUtils.isEmpty(manager.getNetworkOperatorName())) {
                return manager.getNetworkOperatorName();
            }
            if (!TextUtils.isEmpty(manager.getSimOperatorName())) {
                return manager.getSimOperatorName();
            }
        }
        return "unknown";
    }
}
