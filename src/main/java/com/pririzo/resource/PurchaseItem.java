package com.pririzo.resource;

/**
 * ショップで販売する課金アイテムです。
 */
public class PurchaseItem {

	private final String mProductId;
	private final String mName;
	private final String mAmount;

	/**
	 * コンストラクタ
	 * @param productId 決済サービス上の商品ID
	 * @param name 表示名
	 * @param amount 表示価格 (例 "¥120")
	 */
	public PurchaseItem(String productId, String name, String amount) {
		mProductId = productId;
		mName = name;
		mAmount = amount;
	}

	/**
	 * @return 決済サービス上の商品ID
	 */
	public String getmProductId() {
		return mProductId;
	}

	/**
	 * @return 表示名
	 */
	public String getmName() {
		return mName;
	}

	/**
	 * @return 表示価格
	 */
	public String getmAmount() {
		return mAmount;
	}
}
