package com.mitetor.Bean;

/**
 * A logged-in account: its uid, access token and whether it was just registered.
 */
public class ULUUser {
	private String uid;
	private String token;
	private boolean register;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setRegister(boolean register) {
		this.register = register;
	}
}
