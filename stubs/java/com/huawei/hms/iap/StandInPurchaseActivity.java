/* Stand-in for the HMS store's purchase screen: it returns the outcome that the store decided. */
package com.huawei.hms.iap;

import android.app.Activity;
import android.os.Bundle;

public class StandInPurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No payment screen is shown. The activity returns at once, with the outcome extras
        // StandInStore put in its intent.
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
