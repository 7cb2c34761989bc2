package uni.benben.io.videodownloadplay.m3u8downloader;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uni.benben.io.videodownloadplay.m3u8downloader.utils.MUtils;

/** A media playlist: its segments with their durations, and the bytes downloaded so far. */
public class M3U8 {
    final List<URL> tsUrls = new ArrayList<>();
    final List<Double> tsDurations = new ArrayList<>();
    volatile long fileSize;

    public String getFormatFileSize() {
        return MUtils.formatFileSize(fileSize);
    }

    /** The playlist that plays the segments saved as 0.ts, 1.ts, ... beside it. */
    String toLocalPlaylist() {
        StringBuilder segments = new StringBuilder();
        double longest = 0;
        for (int i = 0; i < tsUrls.size(); i++) {
            longest = Math.max(longest, tsDurations.get(i));
            segments.append("#EXTINF:").append(tsDurations.get(i)).append(",\n").append(i).append(".ts\n");
        }
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (int) Math.ceil(longest) + "\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n" + segments + "#EXT-X-ENDLIST\n";
    }
}
