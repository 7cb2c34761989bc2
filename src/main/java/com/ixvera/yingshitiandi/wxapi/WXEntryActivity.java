/*
 * Declares an activity whose behaviour comes entirely from AbsWXCallbackActivity, adding nothing
 * of its own.
 */
package com.ixvera.yingshitiandi.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity{
}
