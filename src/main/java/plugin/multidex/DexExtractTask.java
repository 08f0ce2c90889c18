/*
 * Copies one dex entry from an archive into a zip of its own, holding a single entry named
 * classes.dex, then records a CRC of the result; it is a Callable, so it can run on an executor.
 * The copy is written to a temp file in the target's directory, marked read-only and renamed into
 * place. call makes up to three attempts, deleting the output after each failed CRC, and throws
 * IOException if none succeed.
 */
package plugin.multidex;

import android.util.Log;

import com.calbetra.agileplugin.multidex.MultiDexExtractor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.plugin.util2.CommonUtils;

public class DexExtractTask
        implements Callable<Object>
{
    public final MultiDexExtractor.ExtractedDex extracted;
    public final String tag;
    public final ZipFile zipFile;
    public final ZipEntry entry;

    public DexExtractTask(ZipFile zipFile, String tag, MultiDexExtractor.ExtractedDex extracted, ZipEntry entry, StaleDexFilter filter)
    {
        this.zipFile = zipFile;
        this.tag = tag;
        this.extracted = extracted;
        this.entry = entry;
    }

    @Override
    public Object call()
            throws IOException
    {
        long startMillis = System.currentTimeMillis();
        boolean success = false;
        // Only a failure in computing the CRC is retried; an IOException from extract leaves call
        // at once. Attempts count 1, 2, 3, so the loop stops after the third try or at the first
        // success.
        for (int attempts = 0; (attempts < 3) && (!success);)
        {
            attempts += 1;
            extract(this.zipFile, this.entry, this.extracted, this.tag);
            try
            {
                this.extracted.crc = CommonUtils.computeCrcOfExtraction(this.extracted);
                success = true;
            }
            catch (IOException e)
            {
                success = false;
            }
            if (!success)
            {
                // Removes the bad output so that the next attempt writes it from scratch.
                this.extracted.delete();
            }
        }
        if (!success) {
            throw new IOException("Could not create zip file " + this.extracted.getAbsolutePath() + " for secondary dex");
        }
        Log.e("asyn-init", "Extract dex = " + this.entry.getName() + ", cost " + (System.currentTimeMillis() - startMillis) + "ms");
        return this.extracted;
    }

    private void extract(ZipFile zipFile, ZipEntry entry, File extracted, String tag)
            throws IOException
    {
        InputStream inputStream;
        ZipOutputStream out;
        ZipEntry outEntry;
        byte[] data;
        int n;
        inputStream = zipFile.getInputStream(entry);
        // The temp file sits in the target's own directory, so renameTo stays within one
        // filesystem.
        File tmp = File.createTempFile("tmp-" + tag, ".zip", extracted.getParentFile());
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            try {
                // Whatever the entry is called in the source archive, the copy is stored as
                // classes.dex and keeps the source entry's timestamp.
                outEntry = new ZipEntry("classes.dex");
                outEntry.setTime(entry.getTime());
                out.putNextEntry(outEntry);
                // Copies in 16 KB chunks until read returns -1 at the end of the stream.
                data = new byte[16384];
                n = inputStream.read(data);
                while (n != -1)
                {
                    out.write(data, 0, n);
                    n = inputStream.read(data);
                }
                out.closeEntry();
            } finally {
                // Closing writes the zip's central directory before the rename; a file renamed
                // without it would be an incomplete archive.
                out.close();
            }
            if (!tmp.setReadOnly()) {
                throw new IOException("Failed to mark readonly \"" + tmp.getAbsolutePath() + "\" (tmp of \"" + extracted.getAbsolutePath() + "\")");
            }
            if (!tmp.renameTo(extracted)) {
                throw new IOException("Failed to rename \"" + tmp.getAbsolutePath() + "\" to \"" + extracted.getAbsolutePath() + "\"");
            }
        } finally {
            try {
                // A failure to close is ignored so that the temp cleanup below still runs.
                inputStream.close();
            } catch (IOException ignored) {
            }
            // After a successful rename the temp path no longer exists, so this delete only
            // removes a file left by a failed step.
            tmp.delete();
        }
    }
}
