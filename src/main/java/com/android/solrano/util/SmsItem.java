/*
 * Holds one message as five strings, in the field order of SmsUtil's CSV, with date and type kept
 * as text. When read from a backup, every empty field except body becomes null; body may be empty
 * text.
 */
package com.android.solrano.util;

/**
 * 一条短信: 号码, 联系人, 内容, 时间, 类型(1 收件, 2 已发, 3 草稿)
 */
public class SmsItem {
	private String address;
	private String person;
	private String body;
	private String date;
	private String type;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
