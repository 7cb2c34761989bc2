/*
 * Holds the app's custom permission names as string constants under a nested permission class, so
 * code can refer to each name by field instead of repeating the literal.
 */
package com.ixvera.yingshitiandi;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.ixvera.yingshitiandi.permission.C2D_MESSAGE";
    public static final String MESSAGE="com.ixvera.yingshitiandi.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE="com.ixvera.yingshitiandi.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG="com.ixvera.yingshitiandi.permission.PROCESS_PUSH_MSG";
    public static final String yingshitiandi="getui.permission.GetuiService.com.ixvera.yingshitiandi";
  }
}
