// Stand-in for the JS app host's API, which no registry serves: only what this project calls.
package com.taobao.weex.bridge;

/** A JS function handed to a module. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
