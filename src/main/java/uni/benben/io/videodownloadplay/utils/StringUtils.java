/*
 * True for null and for zero length; whitespace counts as text.
 */
package uni.benben.io.videodownloadplay.utils;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
