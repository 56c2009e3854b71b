/*
 * Pairs a product identifier with an extra-data string; both are plain mutable fields that start
 * null.
 */
package com.mitetor.Bean;

public class ULUOrder {
	private String uluProductId;

	private String extraData;

	public String getUluProductId() {
		return uluProductId;
	}

	public void setUluProductId(String uluProductId) {
		this.uluProductId = uluProductId;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
}
