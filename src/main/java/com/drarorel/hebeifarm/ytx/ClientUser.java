package com.drarorel.hebeifarm.ytx;

/**
 * The signed-in user's VoIP account, as FarmApp.getClientUser builds it from the login entity.
 */
public class ClientUser {

	private String userId; // voip_id
	private String subSid; // sid
	private String subToken; // token
	private String userToken; // voip_pwd

	public ClientUser(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public String getSubSid() {
		return subSid;
	}

	public void setSubSid(String subSid) {
		this.subSid = subSid;
	}

	public String getSubToken() {
		return subToken;
	}

	public void setSubToken(String subToken) {
		this.subToken = subToken;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
}
