/*
 * Logged-in user's id, nickname, mobile and ticket; only the nickname has a setter, so it alone
 * can change after the object is filled.
 */
package com.norvelia.edushi.bean;

/**
 * 登录用户
 */
public class UserBean {
	private String id;
	private String user_nicename;
	private String mobile;
	private String ticket;

	public String getId() {
		return id;
	}

	public String getUser_nicename() {
		return user_nicename;
	}

	public void setUser_nicename(String user_nicename) {
		this.user_nicename = user_nicename;
	}

	public String getMobile() {
		return mobile;
	}

	public String getTicket() {
		return ticket;
	}
}
