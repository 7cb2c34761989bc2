package uni.benben.io.videodownloadplay.m3u8downloader.utils;

import java.io.File;
import java.util.Locale;

import uni.benben.io.videodownloadplay.config.SystemDir;

public class MUtils {
    /** The folder one url downloads into: DIR_VIDEO_FILE/MD5(url). */
    public static String getSaveFileDir(String url) {
        return SystemDir.DIR_VIDEO_FILE + File.separator + MD5Utils.encode(url);
    }

    /** The url less a "$..." tag after its last '/': what is fetched. */
    public static String getAddress(String url) {
        int tag = url.lastIndexOf('$');
        return tag > url.lastIndexOf('/') ? url.substring(0, tag) : url;
    }

    /** The name a file url saves under: what follows the last '/' of its address. */
    public static String getFileName(String url) {
        String address = getAddress(url);
        return address.substring(address.lastIndexOf('/') + 1);
    }

    /** The size as a person reads it: 512B, 1.50KB, 2.00MB, 1.25GB. */
    public static String formatFileSize(long size) {
        String[] units = {"KB", "MB", "GB"};
        if (size < 1024) {
            return size + "B";
        }
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
