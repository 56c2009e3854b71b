/*
 * Holds the data for one purchase to verify: the app's own order id, the store's order id, the raw
 * purchase data, and its signature. It also carries a finished flag. The setters store values as
 * given, without checks.
 */
package com.mitetor.Bean;

public class PayOrder {
	private String orderId;
	private String googleOrderId;
	private String purchaseData;
	private String signature;

	/**
	 * Defaults to false until setFinished is called; nothing here sets it otherwise.
	 */
	private boolean finished;

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isFinished() {
		return this.finished;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getGoogleOrderId() {
		return googleOrderId;
	}

	public void setGoogleOrderId(String googleOrderId) {
		this.googleOrderId = googleOrderId;
	}

	public String getPurchaseData() {
		return purchaseData;
	}

	public void setPurchaseData(String purchaseData) {
		this.purchaseData = purchaseData;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
