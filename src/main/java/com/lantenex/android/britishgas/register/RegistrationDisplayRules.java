package com.lantenex.android.britishgas.register;

/**
 * Display rules for the registration screens.
 */
public final class RegistrationDisplayRules {
    private final String rulesName = "RegistrationDisplayRules";
    public String message = "";
    public boolean showTermsAndConditions = false;
    public boolean showPaperlessBilling = false;
    public boolean showCustomerNumber = false;

    public RegistrationDisplayRules() {
    }
}
