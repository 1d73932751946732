/*
 * Stand-in for the Walle channel reader, which no registry serves. It reads the channel for real
 * from the installed APK: the ID-value pair 0x71777777 of the APK signing block, just before the
 * central directory, whose value is UTF-8 JSON with a "channel" key.
 */
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    private static final String SIGNING_BLOCK_MAGIC = "APK Sig Block 42";

    private WalleChannelReader() {
    }

    /**
     * The channel written into the installed APK, or null when it has none.
     */
    public static String getChannel(Context context) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            long centralDirectory = centralDirectoryOffset(apk);
            if (centralDirectory < 32) {
                return null;
            }
            ByteBuffer footer = read(apk, centralDirectory - 24, 24);
            long blockSize = footer.getLong();
            byte[] magic = new byte[16];
            footer.get(magic);
            if (!SIGNING_BLOCK_MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))
                    || blockSize < 24 || blockSize > centralDirectory - 8) {
                return null;
            }
            // The pairs lie between the leading size field and the trailing size and magic.
            ByteBuffer pairs = read(apk, centralDirectory - blockSize, (int) blockSize - 24);
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int id = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (id == CHANNEL_BLOCK_ID) {
                    String channel = new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", null);
                    return channel == null || channel.isEmpty() ? null : channel;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Finds the end of central directory record from the end of the file, past a comment of up to
     * 65535 bytes, and returns the central directory offset it gives, or -1.
     */
    private static long centralDirectoryOffset(RandomAccessFile apk) throws java.io.IOException {
        long fileSize = apk.length();
        int window = (int) Math.min(fileSize, EOCD_SIZE + 0xFFFF);
        ByteBuffer tail = read(apk, fileSize - window, window);
        for (int i = window - EOCD_SIZE; i >= 0; i--) {
            if (tail.getInt(i) == EOCD_SIGNATURE && (tail.getShort(i + 20) & 0xFFFF) == window - EOCD_SIZE - i) {
                return tail.getInt(i + 16) & 0xFFFFFFFFL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile apk, long offset, int length) throws java.io.IOException {
        byte[] bytes = new byte[length];
        apk.seek(offset);
        apk.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
