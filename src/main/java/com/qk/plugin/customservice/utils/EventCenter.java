package com.qk.plugin.customservice.utils;

/**
 * An EventBus message: what the page sent and the code that says what it is for.
 */
public class EventCenter<T> {
	private T msg;
	private int resultCode;

	public EventCenter(T msg, int resultCode) {
		this.msg = msg;
		this.resultCode = resultCode;
	}

	public T getMsg() {
		return msg;
	}

	public int getResultCode() {
		return resultCode;
	}
}
