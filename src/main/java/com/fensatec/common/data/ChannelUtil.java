/*
 * Reads a channel name out of the installed APK without unpacking it. getWalleChannel opens the
 * file and asks readChannelBlock for the channel pair's value, then parses that JSON for
 * "channel". readChannelBlock takes the directory offset from findCentralDirectoryOffset, finds
 * the signing block just before it, and walks its id-value pairs. read returns little-endian
 * buffers, as the ZIP and signing-block formats require, and every failure ends in "" for the
 * caller.
 */
package com.fensatec.common.data;

import android.content.Context;

import com.fensatec.common.log.FNLog;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the channel that the Walle packer writes into the APK's signing block (id 0x71777777,
 * a JSON object with "channel").
 */
public class ChannelUtil {

    private static final String TAG = "ChannelUtil";

    private static final int WALLE_CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_MIN_SIZE = 22;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final long APK_SIG_BLOCK_MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long APK_SIG_BLOCK_MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"

    /** The packed channel, or "" when the APK holds none (or cannot be read). */
    public static String getWalleChannel(Context context) {
        if (context == null) {
            return "";
        }
        String apkPath = context.getApplicationInfo().sourceDir;
        if (apkPath == null || !new File(apkPath).isFile()) {
            return "";
        }
        // An IOException, malformed JSON or a runtime error from a bad offset is caught below and
        // becomes "". The try-with-resources closes the file on every path.
        try (RandomAccessFile apk = new RandomAccessFile(apkPath, "r")) {
            String json = readChannelBlock(apk);
            if (json == null) {
                return "";
            }
            return new JSONObject(json).optString("channel", "");
        } catch (Exception e) {
            FNLog.w(TAG, "getWalleChannel >> " + e.getMessage());
            return "";
        }
    }

    private static String readChannelBlock(RandomAccessFile apk) throws IOException {
        long centralDirOffset = findCentralDirectoryOffset(apk);
        // Below 32 there is no room for the leading 8-byte size plus the 24-byte footer, so no
        // signing block can exist.
        if (centralDirOffset < 32) {
            return null;
        }
        // The signing block ends right before the central directory: size (8) + magic (16).
        ByteBuffer footer = read(apk, centralDirOffset - 24, 24);
        long blockSize = footer.getLong(0);
        if (footer.getLong(8) != APK_SIG_BLOCK_MAGIC_LO || footer.getLong(16) != APK_SIG_BLOCK_MAGIC_HI) {
            return null;
        }
        // blockSize does not count the leading size field: a central directory at 4096 with
        // blockSize 1000 puts the block start at 4096 - 1000 - 8 = 3088.
        long blockStart = centralDirOffset - blockSize - 8;
        if (blockSize < 24 || blockStart < 0 || blockSize > Integer.MAX_VALUE) {
            return null;
        }
        // Pairs lie between the leading size field and the trailing size + magic.
        ByteBuffer pairs = read(apk, blockStart + 8, (int) (blockSize - 24));
        while (pairs.remaining() >= 12) {
            long pairLength = pairs.getLong();
            // A pair shorter than its 4-byte id, or longer than what remains, means a damaged
            // block, and the search stops with null.
            if (pairLength < 4 || pairLength > pairs.remaining()) {
                return null;
            }
            int id = pairs.getInt();
            int valueLength = (int) pairLength - 4;
            if (id == WALLE_CHANNEL_BLOCK_ID) {
                byte[] value = new byte[valueLength];
                pairs.get(value);
                return new String(value, StandardCharsets.UTF_8);
            }
            pairs.position(pairs.position() + valueLength);
        }
        return null;
    }

    private static long findCentralDirectoryOffset(RandomAccessFile apk) throws IOException {
        long fileLength = apk.length();
        if (fileLength < EOCD_MIN_SIZE) {
            return -1;
        }
        // The end-of-central-directory record may be followed by a comment of up to 65535 bytes.
        int searchLength = (int) Math.min(fileLength, EOCD_MIN_SIZE + 0xFFFF);
        ByteBuffer tail = read(apk, fileLength - searchLength, searchLength);
        // Scanning backwards from the last position where a record fits finds the record nearest
        // the end first. The comment-length check rejects a signature that merely appears inside a
        // comment.
        for (int pos = searchLength - EOCD_MIN_SIZE; pos >= 0; pos--) {
            if (tail.getInt(pos) == EOCD_SIGNATURE) {
                int commentLength = tail.getShort(pos + 20) & 0xFFFF;
                if (pos + EOCD_MIN_SIZE + commentLength == searchLength) {
                    // The offset is an unsigned 32-bit field, masked so values of 2^31 and above
                    // stay positive.
                    return tail.getInt(pos + 16) & 0xFFFFFFFFL;
                }
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile apk, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        apk.seek(offset);
        apk.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
