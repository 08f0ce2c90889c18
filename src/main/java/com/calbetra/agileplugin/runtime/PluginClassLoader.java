package com.calbetra.agileplugin.runtime;

import dalvik.system.DexClassLoader;

/**
 * The class loader of one plugin: its apk's dex (plus the secondary dex that MultiDexInstaller adds)
 * over the host's loader. On a JVM (Robolectric) no dex can be read, so a plugin's own classes are
 * taken from the parent, where such a run puts them.
 */
public class PluginClassLoader extends DexClassLoader {
    /** True where dex code runs (ART reports itself as "Dalvik"). */
    public static final boolean DEX_RUNTIME = "Dalvik".equals(System.getProperty("java.vm.name"));

    public PluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }

    /** A class of the plugin itself (not of the host), or null when the plugin has none by that name. */
    public Class<?> loadOwnClass(String name) {
        Class<?> clazz = findLoadedClass(name);
        if (clazz != null) {
            return clazz;
        }
        try {
            return findClass(name);
        } catch (ClassNotFoundException | LinkageError e) {
            // not in the plugin's dex
        }
        if (!DEX_RUNTIME) {
            try {
                return getParent().loadClass(name);
            } catch (ClassNotFoundException e) {
                // none
            }
        }
        return null;
    }
}
