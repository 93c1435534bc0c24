/*
 * Launches the store purchase screen from an Activity, which startResolutionForResult needs, then
 * parses the returned intent into PurchaseResultInfo, passes it with its return code to the
 * current HuaweiBilling and closes.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.billing.HuaweiBilling;
import games.my.mrgs.billing.MRGSBilling;

/**
 * Started with the purchase status under the extra "resolution": opens the store's purchase screen
 * and passes its outcome to HuaweiBilling.proxyOnPurchaseResult.
 */
public class HuaweiBillingProxyActivity extends Activity {
    private static final int PURCHASE_REQUEST = 4001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusFix statusFix = getIntent().getParcelableExtra("resolution");
        if (statusFix == null) {
            finish();
        } else if (savedInstanceState == null) {
            statusFix.getStatus().startResolutionForResult(this, PURCHASE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PURCHASE_REQUEST) {
            return;
        }
        PurchaseResultInfo info = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
        MRGSBilling billing = MRGSBilling.current();
        // With another backend current the result is dropped, but the activity still finishes.
        if (billing instanceof HuaweiBilling) {
            ((HuaweiBilling) billing).proxyOnPurchaseResult(info.getReturnCode(), info);
        }
        finish();
    }
}
