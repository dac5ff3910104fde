/*
 * Shows the main layout and starts the phone status service, which then keeps running on its own
 * after the activity closes.
 */
package com.ralbeto.oclock.phoneStatus;

import android.app.Activity;
import android.os.Bundle;

public class PhoneStatus extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        PhoneStatusService.init(getBaseContext());
    }
}
