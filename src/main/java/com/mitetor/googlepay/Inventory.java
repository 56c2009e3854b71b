/*
 * Caches store results keyed by product sku in two maps: one for price details and one for owned
 * purchases. Package-private add methods fill them, and a later entry with the same sku replaces
 * the earlier one. Lookups of unknown skus return null or false. The list getters return new
 * copies, but getSkuDetailsMap returns the live map itself.
 */
package com.mitetor.googlepay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, IabSkuDetails> skuDetailsMap = new HashMap<String, IabSkuDetails>();
	Map<String, IabPurchase> purchaseMap = new HashMap<String, IabPurchase>();

	Inventory() {
	}

	public IabSkuDetails getSkuDetails(String sku) {
		return skuDetailsMap.get(sku);
	}

	public IabPurchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	public boolean hasSkuDetails(String sku) {
		return skuDetailsMap.containsKey(sku);
	}

	public void removePurchase(String sku) {
		if (purchaseMap.containsKey(sku)) {
			purchaseMap.remove(sku);
		}
	}

	List<String> getPurchaseSkus() {
		return new ArrayList<String>(purchaseMap.keySet());
	}

	List<String> getPurchaseProductIds(String productType) {
		List<String> list = new ArrayList<String>();
		// The result follows HashMap iteration order, which is unspecified.
		for (IabPurchase p : purchaseMap.values()) {
			// Only purchases whose item type equals productType are kept; the comparison is called
			// on the purchase's type.
			if (p.getItemType().equals(productType)) {
				list.add(p.getSku());
			}
		}

		return list;
	}

	List<IabPurchase> getPurchases() {
		return new ArrayList<IabPurchase>(purchaseMap.values());
	}

	void addSkuDetails(IabSkuDetails d) {
		skuDetailsMap.put(d.getSku(), d);
	}

	void addPurchase(IabPurchase p) {
		purchaseMap.put(p.getSku(), p);
	}

	public Map<String, IabSkuDetails> getSkuDetailsMap() {
		return skuDetailsMap;
	}
}
