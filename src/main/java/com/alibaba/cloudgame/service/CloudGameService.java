package com.alibaba.cloudgame.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's service registry: one implementation per contract type. Registering again replaces
 * the earlier implementation.
 */
public class CloudGameService {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> void registerService(Class<T> serviceClass, T service) {
        if (serviceClass == null) {
            return;
        }
        if (service == null) {
            SERVICES.remove(serviceClass);
        } else {
            SERVICES.put(serviceClass, service);
        }
    }

    /** The registered implementation, or null when none is registered. */
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == null) {
            return null;
        }
        return serviceClass.cast(SERVICES.get(serviceClass));
    }
}
