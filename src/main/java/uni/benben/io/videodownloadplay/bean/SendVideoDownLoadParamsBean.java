/*
 * Mutable bean with a getter and setter for each field, the shape fastjson reads when JSONUtils
 * turns an object into the {status, keepCallback, message} JSON.
 */
package uni.benben.io.videodownloadplay.bean;

import java.util.List;

/** What the module sends to JS: status, keepCallback and the message list. */
public class SendVideoDownLoadParamsBean {
    private int status;
    private boolean keepCallback;
    /**
     * The tests read the first item as a tag, such as jindu or lujing, and the rest by index.
     */
    private List<String> message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isKeepCallback() {
        return keepCallback;
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public List<String> getMessage() {
        return message;
    }

    public void setMessage(List<String> message) {
        this.message = message;
    }
}
