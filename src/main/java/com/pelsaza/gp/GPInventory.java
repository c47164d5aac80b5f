package com.pelsaza.gp;

import java.util.HashMap;
import java.util.Map;

/**
 * What queryInventory found: the owned purchases and, when asked for, the products' details, each
 * by SKU.
 */
public class GPInventory {
	Map<String, GPSkuDetails> mSkuMap = new HashMap<String, GPSkuDetails>();
	Map<String, GPPurchase> mPurchaseMap = new HashMap<String, GPPurchase>();

	/** Returns the product's details, or null if they were not found. */
	public GPSkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

	/** Returns the owned purchase of the product, or null if it is not owned. */
	public GPPurchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
