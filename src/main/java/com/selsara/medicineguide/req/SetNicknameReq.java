/*
 * Carries one nickname, and only its constructor sets it.
 */
package com.selsara.medicineguide.req;

/**
 * 修改昵称请求
 * 
 */
public class SetNicknameReq {

	private String nickname;

	public SetNicknameReq(String nickname) {
		this.nickname = nickname;
	}
}
