/*
 * Holds an upload token; with no setter, it is filled by reflection.
 */
package com.selsara.medicineguide.rsp;

/**
 * 七牛上传凭证响应
 * 
 */
public class GetQiniuTokenRsp {

	private String uptoken;

	public String getUptoken() {
		return uptoken;
	}
}
