/*
 * Holds app-wide constants: the base addresses that requests and image URLs are built on, names
 * for broadcast actions, and app ids for third-party login and sharing.
 */
package com.selsara.medicineguide;

/**
 * 配置类，应用程序中使用到的常量
 *
 */
public class Config {
	/**
	 * HttpRequestTask puts this in front of every request path, so those paths should begin with
	 * '/'.
	 */
	public static final String SERVER_PATH = "https://app.server.example";
	/**
	 * The image inflaters add "/" and the image key to this base.
	 */
	public static final String QINIU_PATH = "http://res.images.example";
	public static final String ACTION_USER_CHANGE = "com.selsara.medicineguide.android.action.USER_CHANGE";
	public static final String ACTION_WECHAT_LOGIN = "com.selsara.medicineguide.android.action.WECHAT_LOGIN";
	public static final String ACTION_SHARE_APP_SUCCESS = "com.selsara.medicineguide.android.action.SHARE_APP_SUCCESS";
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	public static final String SINA_APP_ID = "YOUR_SINA_APP_ID";
	public static final String SINA_CALLBACK_URL = "https://api.weibo.com/oauth2/default.html";
}
