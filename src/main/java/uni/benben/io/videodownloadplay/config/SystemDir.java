package uni.benben.io.videodownloadplay.config;

import android.os.Environment;

import java.io.File;

public class SystemDir {
    /** The folder holding the downloaded videos, one sub-folder per url. */
    public static final String DIR_VIDEO_FILE =
            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "VideoDownload";
}
