package com.jaldedor.rcomobile;

import java.util.Arrays;

/**
 * CaptureSignature for several orders: one signature and one name deliver every order of the
 * "OrderList" extra.
 */
public class CaptureSignatureBatch extends CaptureSignature {

	@Override
	protected String[] GetOrders() {
		return getIntent().getStringArrayExtra("OrderList");
	}

	/**
	 * The cutoff screen sends the flagged orders it asked the reason for in "idexxorders"; only
	 * those take ReasonID/OtherReason. Without that list (or with an empty one) every order does.
	 */
	@Override
	protected boolean HasReason(String order) {
		String[] idexxorders = getIntent().getStringArrayExtra("idexxorders");
		if (idexxorders == null || idexxorders.length == 0) {
			return true;
		}
		return Arrays.asList(idexxorders).contains(order);
	}
}
