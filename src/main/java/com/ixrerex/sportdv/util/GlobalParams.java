package com.ixrerex.sportdv.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public abstract class GlobalParams {

    /**
     * Files asked for at a time in the file browser.
     */
    public static final int ALBUM_CNT_PRE_PAGE = 8;

    /**
     * The screen's width in portrait, in pixels; the start sets it from the display.
     */
    public static int WIDTH_PORTRAIT = 1080;

    /**
     * Copies src to dst; with deleteSrc the source is removed afterwards. False when it fails.
     */
    public static boolean copyFile(String src, String dst, boolean deleteSrc) {
        try (InputStream input = new FileInputStream(src); OutputStream output = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (deleteSrc) {
            new File(src).delete();
        }
        return true;
    }

    /**
     * 512 gives "512B", 1536 "1.50KB", 5242880 "5.00MB".
     */
    public static String fileSizeLongToString(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    /**
     * 3725 gives "01:02:05".
     */
    public static String secToTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
