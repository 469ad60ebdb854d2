/*
 * Picks the list icon for an account type and builds a full backend address for a path.
 */
package com.lantenex.android.britishgas.view.cells;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.providers.Cursors;

public final class ViewUtils {

    public static int getAccountIcon(Cursors.AccountType accountType) {

        int viewID = 0;
        // Gas and electricity are checked first, so any type whose isGas or isElectricity holds
        // gets that icon. Null or an unmatched type gives 0.
        if (accountType != null) {
            if (accountType.isGas()) {
                viewID = R.drawable.d5_2_1_list_element_gas;
            } else if (accountType.isElectricity()) {
                viewID = R.drawable.d5_2_2_list_element_electricity;
            } else if (accountType.equals(Cursors.AccountType.COMBINED)) {
                viewID = R.drawable.d5_2_3_list_element_combined;
            } else if (accountType == Cursors.AccountType.INSURANCE_AND_REPAIR) {
                viewID = R.drawable.d5_2_4_list_element_service_repair;
            }
        }

        return viewID;
    }
    
    public static String buildUrl(BritishGasApplication application, String url) {
        String serverAddress;
        // When isTesting is true, every "https" in the address becomes "http". The path is
        // appended with no separator added.
        if (BritishGasApplication.isTesting()) {
            serverAddress = application.getBackEndServer().getAddress().replace("https", "http"); 
        } else {
            serverAddress = application.getBackEndServer().getAddress();
        }
        return serverAddress + url;
    }

}
