/*
 * Holds one page number, which ColumnFragment resets to 0 and increments.
 */
package com.selsara.medicineguide.req;

/**
 * 分页请求，page 从 0 开始
 * 
 */
public class PageReq {

	private int page;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
