/*
 * Carries the platform type, open id and access token of a third-party login. It has setters only,
 * which is enough because Gson reads fields directly.
 */
package com.selsara.medicineguide.req;

/**
 * 开放授权请求，type：1 微信，2 QQ，3 新浪微博
 * 
 */
public class OpenAuthLoginReq {

	private int type;

	private String openId;

	private String accessToken;

	public void setType(int type) {
		this.type = type;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
