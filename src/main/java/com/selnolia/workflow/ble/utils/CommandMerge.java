/*
 * Builds a label-printer command as one growing byte buffer. Text commands are encoded with a
 * caller-chosen charset and appended. Bitmaps are turned into black-and-white pixel data through
 * PrintPicture and then appended in one of two ways: as a text "EG" command carrying hex data, or
 * as a "BITMAP" text header followed by raw bytes. getCommandBytes copies the buffer without
 * clearing it, so each call returns everything added so far.
 */
package com.selnolia.workflow.ble.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Vector;

/**
 * 标签指令组装
 */
public class CommandMerge {
    /**
     * Holds every appended byte in call order; nothing in this class removes bytes, so one
     * instance accumulates all commands.
     */
    private Vector<Byte> Command = new Vector<Byte>();

    /**
     * The int value is written as the mode field of the BITMAP command header.
     */
    public enum BITMAP_MODE {
        OVERWRITE(0),
        OR(1),
        XOR(2);

        private final int value;

        BITMAP_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 拼接指令
     *
     * @param istr: 拼接的指令
     * @param charsetName: 拼接的指令对应的字符集编码
     */
    public void addStrToCommand(String istr, String charsetName) {
        Log.e("jsCommand", istr);
        // An empty string adds nothing to the buffer.
        if (!istr.equals("")) {
            byte[] bs = null;
            try {
                bs = istr.getBytes(charsetName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 0; i < bs.length; i++)
                Command.add(bs[i]);
        }
    }

    /**
     * 将指令转为二进制数据
     *
     * @return: 二进制数据
     */
    public byte[] getCommandBytes() {
        try {
            // Unboxes the Vector into a new array of the same size; when the buffer is empty this
            // is a zero-length array.
            byte[] bs = new byte[Command.size()];
            if (Command.size() > 0) {
                for (int i = 0; i < Command.size(); i++)
                    bs[i] = Command.get(i).byteValue();
            }
            return bs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * 以像素打印图片
     *
     * @param x: 图片左上角距离原点 x 坐标
     * @param y: 图片左上角距离原点 y 坐标
     * @param nWidth: 图片要打印的宽度
     * @param mBitmap: 位图
     */
    public void addEGraphics(int x, int y, int nWidth, Bitmap mBitmap) {
        if (mBitmap == null) {
            return;
        }
        // Rounds the width up to a multiple of 8 so each pixel row fills whole bytes, e.g. 100
        // becomes 104.
        nWidth = (nWidth + 7) / 8 * 8;
        // Keeps the aspect ratio with integer division, e.g. a 200x100 bitmap at width 104 gives
        // height 104*100/200 = 52.
        int nHeight = nWidth * mBitmap.getHeight() / mBitmap.getWidth();
        Bitmap grayBitmap = PrintPicture.toGrayscale(mBitmap);
        Bitmap rszBitmap = PrintPicture.resizeImage(grayBitmap, nWidth, nHeight);
        byte[] src = PrintPicture.thresholdToBWPic(rszBitmap);
        // The row count is taken from the converted data length divided by the width, not from
        // nHeight.
        int mHeight = src.length / nWidth;
        byte[] codecontent = PrintPicture.pixToEscRastBitImageCmd(src);
        Log.e("jsCommand", "BIT LEN:" + codecontent.length);
        String strHex = PrintPicture.toHexString(codecontent);
        String str = "";
        str = str + "EG ";
        // The command carries the width in bytes, e.g. 104 pixels gives 13.
        str = str + (nWidth / 8) + " ";
        str = str + mHeight + " ";
        str = str + x + " ";
        str = str + y + " ";
        str = str + strHex;
        // CRLF ends the EG command line.
        str += "\r\n";
        addStrToCommand(str, "GB2312");
    }

    /**
     * 以BitMap打印图片
     *
     * @param x: 图片左上角距离原点 x 坐标
     * @param y: 图片左上角距离原点 y 坐标
     * @param mode: 打印模式，0:OVERWRITE  1:OR  2:XOR
     * @param nWidth: 图片要打印的宽度
     * @param mBitmap: 位图
     */
    public void addBitmap(int x, int y, BITMAP_MODE mode, int nWidth, Bitmap mBitmap) {
        if (mBitmap == null) {
            return;
        }
        nWidth = (nWidth + 7) / 8 * 8;
        int nHeight = nWidth * mBitmap.getHeight() / mBitmap.getWidth();
        Bitmap grayBitmap = PrintPicture.toGrayscale(mBitmap);
        Bitmap rszBitmap = PrintPicture.resizeImage(grayBitmap, nWidth, nHeight);
        byte[] src = PrintPicture.bitmapToBWPix(rszBitmap);
        int mHeight = src.length / nWidth;
        // The header lists x, y, width in bytes, height and mode, and ends with a comma. The raw
        // pixel bytes follow directly, and no line terminator is added here.
        addStrToCommand("BITMAP " + x + "," + y + "," + (nWidth / 8) + "," + mHeight + "," + mode.getValue() + ",", "GB2312");
        byte[] codecontent = PrintPicture.pixToLabelCmd(src);
        Log.e("jsCommand", "BIT LEN:" + codecontent.length);
        // The bitmap bytes are appended as they are, bypassing the charset encoding used for text.
        for (int i = 0; i < codecontent.length; ++i) {
            this.Command.add(codecontent[i]);
        }
    }
}
