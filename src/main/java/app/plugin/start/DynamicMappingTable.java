/*
 * Keeps a 32768-byte memory-mapped file, shared between processes, that records which proxy slot
 * each key occupies, and uses file locks both on single lock bytes at the front and on slot
 * ranges. The loader fills the proxy activity and service lists and their per-group ranges, opens
 * the channel and buffer, then calls resetTable. findOrInsert then looks up a key inside one range
 * and either reuses its slot or claims the first free one. A slot index returned is a position in
 * the activities or services list, which is how the caller picks the proxy component.
 */
package app.plugin.start;

import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import app.plugin.util2.CommonUtils;

import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicMappingTable {
    public static final String logTag = CommonUtils.formatTag("DynamicMappingTable");
    static final int ITEM_LENGTH = 33;
    /**
     * Byte offset where slots begin; the loader advances it past the lock bytes, so slot data
     * never overlaps them.
     */
    public int baseOffset;
    /**
     * Number of one-byte lock regions at the start of the file that resetTable tries in turn.
     */
    public int lockCount;
    public List<ActivityInfo> activities;
    public Map<String, Range> activityRanges;
    public List<ServiceInfo> services;
    public Map<String, Range> serviceRanges;
    public FileChannel channel = null;
    public MappedByteBuffer buffer = null;
    /**
     * The one lock byte this process keeps after resetTable, which makes a later reset in another
     * process see the table as in use.
     */
    public FileLock fileLock;

    public DynamicMappingTable() {
        this.activities = new ArrayList<>();
        this.activityRanges = new HashMap();
        this.services = new ArrayList<>();
        this.serviceRanges = new HashMap();
        baseOffset = 0;
    }

    public static class Range {
        public int start;
        public int end;
    }

    // 所有进程锁位都能拿到时，说明没有其他进程在使用映射表，清空它；第一个拿到的锁保留不释放
    public final void resetTable() {
        FileLock fl;
        boolean resetFlag = true;
        for (int i = 0; i < this.lockCount; i++) {
            try {
                // tryLock returns null when another process holds that byte; any exception, such
                // as a lock this JVM already holds on the range, counts the same way and blocks
                // the reset.
                fl = this.channel.tryLock(i, 1, false);
            } catch (Exception ignored) {
                fl = null;
            }
            if (fl == null) {
                resetFlag = false;
            } else {
                try {
                    if (this.fileLock == null) {
                        this.fileLock = fl;
                    } else {
                        fl.release();
                    }
                } catch (Exception e) {
                    Log.e(logTag, "lock mapping table fail: ", e);
                }
            }
        }
        Log.e(logTag, "is need reset: " + resetFlag);
        if (resetFlag && this.buffer != null) {
            // Zeroes the whole file from position 0, lock bytes and every slot's count and key
            // included.
            byte[] bs = new byte[32768];
            Arrays.fill(bs, (byte) 0);
            this.buffer.position(0);
            this.buffer.put(bs);
        }
    }

    // 每个槽位 33 字节：1 字节引用计数 + 32 字节键；返回匹配的槽位，否则返回第一个空槽位
    public final synchronized int findOrInsert(int baseIndex, Range range, String key) {
        // Rejects a missing range or one whose last slot would end past the file; for example end
        // 993 with baseIndex 0 needs 32769 bytes and returns -1.
        if (range == null || (range.end + baseIndex) * ITEM_LENGTH > 32768) {
            return -1;
        }
        FileLock fl = null;
        int size = (range.end - range.start) * ITEM_LENGTH;
        // Service slots follow all activity slots, so baseIndex shifts the range; the exclusive
        // lock covers just this range's bytes, keeping other processes from claiming the same
        // slots while it is scanned and written.
        int lockStart = baseOffset + (baseIndex + range.start) * ITEM_LENGTH;
        int index = -1;
        try {
            try {
                fl = channel.lock(lockStart, size, false);
                if (fl != null) {
                    buffer.position(lockStart);
                    byte[] bytes = new byte[size];
                    buffer.get(bytes, 0, size);
                    int i = 0;
                    while (i < range.end - range.start) {
                        // A zero count marks a free slot; the first free one is remembered, but
                        // the scan goes on in case the key already sits further along.
                        if (bytes[i * ITEM_LENGTH] == 0) {
                            if (index == -1) {
                                index = i + range.start;
                            }
                        } else if (key.equals(new String(bytes, i * ITEM_LENGTH + 1, 32))) {
                            index = i + range.start;
                            break;
                        }
                        i++;
                    }
                    if (index != -1) {
                        // Byte position adds baseIndex and baseOffset to the returned index:
                        // baseIndex 0, index 6 and baseOffset 8 give 6 * 33 + 8 = 206.
                        buffer.position((baseIndex + index) * ITEM_LENGTH + baseOffset);
                        int count = buffer.get();
                        buffer.position(buffer.position() - 1);
                        // The count goes up on every lookup, whether the slot matched or was just
                        // claimed, and the key bytes are written right after it.
                        buffer.put((byte) ++count);
                        buffer.put(key.getBytes());
                    }
                    fl.release();
                }
            } catch (Exception e) {
                Log.e(logTag, "search mapping table fail, when lock [" + lockStart + ", " + (lockStart + size) + "]", e);
                // Any failure, including a null or closed channel or buffer, yields -1, which
                // callers treat as no proxy available.
                index = -1;
            }
            return index;
        } finally {
            if (fl != null) {
                try {
                    fl.release();
                } catch (Exception e) {
                    Log.e(logTag, "release lock fail: ", e);
                }
            }
        }
    }
}
