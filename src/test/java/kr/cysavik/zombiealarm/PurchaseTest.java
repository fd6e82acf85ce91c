/*
 * Tests buying the survival mode through BillingActivity, whose billing service reports a product
 * bought only after markPaid names it, and checks that only a bought product is stored.
 */
package kr.cysavik.zombiealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;

import com.android.vending.billing.BillingService;

import kr.cysavik.zombiealarm.billing.BillingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PurchaseTest extends StartedAppTest {

	@Test
	public void survivalModeIsStoredOnlyOnceTheStoreReportsItBought() {
		AlarmService service = AlarmService.getInstance();
		Activity billing = purchase();
		// The billing layout's root is a FrameLayout, and the activity finishes at once when
		// unpaid.
		assertTrue(shadowOf(billing).getContentView() instanceof FrameLayout);
		assertTrue(billing.isFinishing());
		assertNull(service.hasSurvivalMode());

		// markPaid is static, so the product stays paid for the rest of this JVM.
		BillingService.markPaid("survival_mode");
		purchase();
		assertEquals("survival_mode", service.hasSurvivalMode());
	}

	private Activity purchase() {
		AlarmService.getInstance().purchaseSurvivalMode();
		return Robolectric.buildActivity(BillingActivity.class, lastStarted()).setup().get();
	}
}
