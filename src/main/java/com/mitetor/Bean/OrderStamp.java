/*
 * Holds an order identifier paired with a boxed timestamp; both stay null until set, and the
 * setters do no checks.
 */
package com.mitetor.Bean;

public class OrderStamp {
	private String orderId;
	private Long timestamp;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
