package kr.cysavik.zombiealarm.billing;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.billing.BillingService;

import kr.cysavik.zombiealarm.R;
import kr.cysavik.zombiealarm.ZombiePref;

/**
 * Asks the store to buy the survival mode, stores its product id once it is bought, and finishes
 * either way.
 */
public class BillingActivity extends Activity {

	private static final String SURVIVAL_MODE_PRODUCT_ID = "survival_mode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing);
		new BillingService().purchase(SURVIVAL_MODE_PRODUCT_ID, new BillingService.PurchaseListener() {

			@Override
			public void onPurchaseFinished(String productId, boolean purchased) {
				// Only a bought product is stored; an unpaid answer leaves the stored value as it
				// was.
				if (purchased) {
					ZombiePref.INSTANCE.setPurchaseSurvivalMode(productId);
				}
				// The activity finishes on both outcomes.
				finish();
			}
		});
	}
}
