/*
 * Describes one sellable product by its own id and name, the id the store knows it by, and a price
 * with its currency. ULUGooglePay uses storeProductId as the key into the store's price details.
 * It then writes the amount and currency back through the setters, so those two fields are empty
 * until a product query succeeds.
 */
package com.mitetor.Bean;

import java.math.BigDecimal;

public class ULUProduct {
	private String uluProductId;

	private String uluProductName;
	private String storeProductId;

	/**
	 * Filled by ULUGooglePay from the store's price in micros divided by 1000000; for example,
	 * 2000000 micros gives 2.
	 */
	private BigDecimal payAmount;
	private String payCurrency;

	private String uluStoreTier;

	public BigDecimal getPayAmount() {
		return payAmount;
	}

	public void setPayAmount(BigDecimal payAmount) {
		this.payAmount = payAmount;
	}

	public String getPayCurrency() {
		return payCurrency;
	}

	public void setPayCurrency(String payCurrency) {
		this.payCurrency = payCurrency;
	}

	public String getStoreProductId() {
		return storeProductId;
	}

	public void setStoreProductId(String storeProductId) {
		this.storeProductId = storeProductId;
	}

	public String getUluProductId() {
		return uluProductId;
	}

	public void setUluProductId(String uluProductId) {
		this.uluProductId = uluProductId;
	}

	public String getUluProductName() {
		return uluProductName;
	}

	public void setUluProductName(String uluProductName) {
		this.uluProductName = uluProductName;
	}

	public String getUluStoreTier() {
		return uluStoreTier;
	}

	public void setUluStoreTier(String uluStoreTier) {
		this.uluStoreTier = uluStoreTier;
	}
}
