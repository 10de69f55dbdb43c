/*
 * Pairs an integer result code with a message; no code values are interpreted here.
 */
package com.android.solrano.entity;

/**
 * 服务器返回的提交结果
 */
public class UserMessgaeResult {

	private int resultCode;
	private String message;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
