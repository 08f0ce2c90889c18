package com.calbetra.agileplugin.multidex;

import java.io.File;

/** Names of the secondary dex files that MultiDexInstaller extracts from an apk. */
public class MultiDexExtractor {

    /**
     * A File that also carries a CRC value; -1 is its value until one is assigned.
     */
    public static class ExtractedDex extends File {
        public long crc = -1L;

        public ExtractedDex(File dir, String name) {
            super(dir, name);
        }
    }
}
