// Stand-in for the JS app host's API, which no registry serves: only what this project calls.
package com.taobao.weex;

import android.content.Context;

/** The page a module belongs to. */
public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
