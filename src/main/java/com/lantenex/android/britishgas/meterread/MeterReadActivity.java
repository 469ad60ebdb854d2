/*
 * Declares a meter read screen that adds nothing to its base activity.
 */
package com.lantenex.android.britishgas.meterread;

import com.lantenex.android.britishgas.BritishGasBaseActivity;

public class MeterReadActivity extends BritishGasBaseActivity {

}
