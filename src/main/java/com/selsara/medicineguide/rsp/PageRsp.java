/*
 * One page of list items, with the total page and item counts; getters only.
 */
package com.selsara.medicineguide.rsp;

import java.util.List;

/**
 * 分页响应
 * 
 */
public class PageRsp<T> {

	private List<T> content;

	/**
	 * ColumnFragment compares this with page index + 1 to decide whether more pages follow.
	 */
	private int totalPages;

	private long totalElements;

	public List<T> getContent() {
		return content;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public long getTotalElements() {
		return totalElements;
	}
}
