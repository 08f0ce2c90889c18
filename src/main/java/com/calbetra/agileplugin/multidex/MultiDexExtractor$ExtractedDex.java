package com.calbetra.agileplugin.multidex;

import java.io.File;

/**
 * A File that also carries a CRC value; -1 is its value until one is assigned.
 */
public class MultiDexExtractor$ExtractedDex extends File {
    public long crc = -1L;

    public MultiDexExtractor$ExtractedDex(File dir, String name) {
        super(dir, name);
    }
}
