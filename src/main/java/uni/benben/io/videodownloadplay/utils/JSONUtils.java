/*
 * Serializes any object to a JSON string with fastjson's default settings.
 */
package uni.benben.io.videodownloadplay.utils;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
