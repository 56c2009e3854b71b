/*
 * Holds the player's role and server as plain fields filled through setters, and turns them into
 * JSON text in toString. roleLevel and vipLevel have setters but no getters, so they are read back
 * only through that text.
 */
package com.mitetor.Bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's role in the game; toString gives it as a JSON object text.
 */
public class ULURole {
	private String roleId;
	private String roleName;
	private String serverId;
	private String serverName;
	private String roleLevel;
	private int vipLevel;

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setRoleLevel(String roleLevel) {
		this.roleLevel = roleLevel;
	}

	public void setVipLevel(int vipLevel) {
		this.vipLevel = vipLevel;
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			// A field still null is left out of the text, since org.json's put drops a null value;
			// vipLevel is an int and always appears, as 0 when never set.
			object.put("roleId", roleId);
			object.put("roleName", roleName);
			object.put("serverId", serverId);
			object.put("serverName", serverName);
			object.put("roleLevel", roleLevel);
			object.put("vipLevel", vipLevel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
}
