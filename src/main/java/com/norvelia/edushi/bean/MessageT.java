/*
 * Generic response envelope: a success flag, a message text and a list of items of type T.
 */
package com.norvelia.edushi.bean;

import java.util.List;

/**
 * 接口返回的统一格式：状态、提示信息和数据列表
 */
public class MessageT<T> {
	private boolean status;
	private String message;
	private List<T> data;

	public boolean isStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public List<T> getData() {
		return data;
	}
}
