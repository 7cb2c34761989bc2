// Stand-in for the JS app host's API, which no registry serves: only what this project calls.
package com.taobao.weex;

import android.content.Intent;

public class WXSDKEngine {

    /** A module the host makes for a page and destroys with it. */
    public abstract static class DestroyableModule {
        /** Set by the host before it calls the module. */
        public WXSDKInstance mWXSDKInstance;

        /** The host's default does nothing. */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        /** The host hands on the Activity's permission answers; its default does nothing. */
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        public abstract void destroy();
    }
}
