/*
 * Reads a plugin apk as a zip: openEntryStream copies one entry fully into memory and returns it
 * as a byte-array stream, while extractNativeLibs writes the device ABI's shared libraries out as
 * files. Both open the zip anew on each call and close it before returning, and both move bytes
 * through the same 8 KiB copy loop.
 */
package app.plugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.plugin.util2.CommonUtils;

/** Reads entries of a plugin apk. */
public class ZipUtils {

    /** The entry's bytes as a stream, or null when the apk has no such entry. */
    public static InputStream openEntryStream(File apk, String entryName) throws IOException {
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            // The entry is copied into memory because closing the zip at the end of this method
            // would invalidate a stream read straight from it.
            try (InputStream in = zip.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return new ByteArrayInputStream(out.toByteArray());
            }
        }
    }

    /** Copies lib/&lt;abi&gt;/*.so of the device's abi into libDir. */
    public static void extractNativeLibs(File apk, String libDir) throws IOException {
        String prefix = "lib/" + CommonUtils.getCpuAbi() + "/";
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Only .so files sitting directly in lib/<abi>/ are taken:
                // "lib/arm64-v8a/libfoo.so" becomes libDir/libfoo.so, while
                // "lib/arm64-v8a/sub/libx.so" is skipped because a slash follows the prefix.
                if (entry.isDirectory() || !name.startsWith(prefix) || !name.endsWith(".so")
                        || name.indexOf('/', prefix.length()) >= 0) {
                    continue;
                }
                File target = new File(libDir, name.substring(prefix.length()));
                // libDir must already exist, and a file of the same name there is overwritten.
                try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
            }
        }
    }

    private static void copy(InputStream in, java.io.OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
