/*
 * Robolectric tests of buying through MainActivity on a Phone whose billing service, phone.play,
 * the tests configure: they add products, set whether buying pays, change its consume reply, or
 * make it unbindable. Results are read from the messages sent to Unity, where a purchase callback
 * carries JSON after the "BillingManager.PurchaseCallback " prefix. The tests cover price order,
 * signature checks with the right and a wrong key, consuming an owned copy before buying again, a
 * failed consume, and a device with no billing service.
 */
package com.pelsaza.m4story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.PlayBillingStandIn;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private final Phone phone = new Phone();

	/**
	 * Buys with the given key, lets the phone settle, and requires the first message to be a
	 * purchase callback, whose JSON it returns.
	 */
	private static JSONObject purchase(Phone phone, String sku, String key) throws Exception {
		phone.activity.doPurchase(sku, key, "player@example.com");
		phone.settle();
		String message = phone.messages().get(0);
		assertTrue(message, message.startsWith("BillingManager.PurchaseCallback "));
		return new JSONObject(message.substring("BillingManager.PurchaseCallback ".length()));
	}

	private int owned() throws Exception {
		// Asks phone.play directly, bypassing the helper, how many items it holds as owned.
		return phone.play.getPurchases(3, phone.app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
	}

	@Test
	public void pricesComeBackInTheOrderAsked() throws Exception {
		phone.play.addSku("gem_1", "$0.99");
		phone.play.addSku("gem_2", "$4.99");
		phone.activity.QueryItemPrices("gem_2,gem_1");
		assertEquals(Arrays.asList("BillingManager.PricesCallback gem_2=$4.99;gem_1=$0.99;"), phone.messages());
	}

	@Test
	public void purchaseIsSignedCheckedAndConsumed() throws Exception {
		phone.play.addSku("gem_1", "$0.99");
		JSONObject unpaid = purchase(phone, "gem_1", phone.play.publicKey());
		// Before setPaid(true), the purchase comes back with response 1 and no product.
		assertEquals(1, unpaid.getInt("response"));
		assertFalse(unpaid.has("productId"));

		phone.play.setPaid(true);
		// A second PlayBillingStandIn has a different key, so the signature fails with -1003 while
		// the bought item stays owned.
		JSONObject forged = purchase(phone, "gem_1", new PlayBillingStandIn(phone.app).publicKey());
		assertEquals(-1003, forged.getInt("response"));
		assertFalse(forged.has("productId"));
		assertEquals(1, owned());

		// the owned copy is consumed first, then bought again
		JSONObject paid = purchase(phone, "gem_1", phone.play.publicKey());
		assertEquals(0, paid.getInt("response"));
		assertEquals("gem_1", paid.getString("productId"));
		assertEquals("player@example.com", paid.getString("developerPayload"));
		assertEquals(0, owned());
	}

	@Test
	public void failedConsumeIsLoggedAfterBuyingAndStopsTheNextPurchase() throws Exception {
		// Consume always answers 6 here.
		Phone failing = new Phone(new PlayBillingStandIn(phone.app) {
			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return 6;
			}
		});
		failing.play.addSku("gem_1", "$0.99");
		failing.play.setPaid(true);
		// The first buy still reports 0, since the failed consume is only logged after buying.
		assertEquals(0, purchase(failing, "gem_1", failing.play.publicKey()).getInt("response"));
		JSONObject reply = purchase(failing, "gem_1", failing.play.publicKey());
		assertEquals(6, reply.getInt("response"));
		// The second buy reports the consume's 6, with just two fields in the reply and no
		// product.
		assertEquals(2, reply.length());
	}

	@Test
	public void withoutBillingServiceSetupFailsAndNothingIsSold() throws Exception {
		// Makes bindService fail for the billing action, so setup reports a problem and service()
		// stays unbound.
		shadowOf(phone.app).declareActionUnbindable(PlayBillingStandIn.BIND_ACTION);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Phone.logged("Problem setting up Google Play IAB"));
		activity.QueryItemPrices("gem_1");
		activity.doPurchase("gem_1", "", "");
		phone.settle();
		// With no service, the price query sends nothing and the purchase fails with -1001 from
		// service().
		assertEquals(Collections.singletonList("BillingManager.PurchaseCallback {\"response\":-1001,\"message\":\"Remote exception while starting purchase flow.\"}"), phone.messages());
	}
}
