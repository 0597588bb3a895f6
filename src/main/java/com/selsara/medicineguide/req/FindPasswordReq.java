/*
 * Holds the mobile number, identifying code and new password of a password reset request. When
 * Gson serializes it, Gson reads the private fields directly, so the getters play no part in that.
 */
package com.selsara.medicineguide.req;

/**
 * 找回密码请求
 * 
 */
public class FindPasswordReq {

	private String mobile;

	private String identifyingCode;

	private String password;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getIdentifyingCode() {
		return identifyingCode;
	}

	public void setIdentifyingCode(String identifyingCode) {
		this.identifyingCode = identifyingCode;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
