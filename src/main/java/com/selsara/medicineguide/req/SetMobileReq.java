/*
 * Holds the mobile number to bind and its identifying code, plus a third code that can be set but
 * not read back.
 */
package com.selsara.medicineguide.req;

/**
 * 绑定手机号码请求，修改时需原手机号码的验证码
 * 
 */
public class SetMobileReq {

	private String mobile;

	private String identifyingCode;

	/**
	 * No getter exists, so only field-reading serialization such as Gson's sees this value.
	 */
	private String originalMobileIdentifyingCode;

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

	public void setOriginalMobileIdentifyingCode(
			String originalMobileIdentifyingCode) {
		this.originalMobileIdentifyingCode = originalMobileIdentifyingCode;
	}
}
