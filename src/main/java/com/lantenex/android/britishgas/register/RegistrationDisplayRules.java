/*
 * Plain holder of registration display rules: a message and three button flags, all empty or false
 * by default.
 */
package com.lantenex.android.britishgas.register;

/**
 * Display rules for the registration screens.
 */
public final class RegistrationDisplayRules {
    private final String rulesName = "RegistrationDisplayRules";
    public String message = "";
    public boolean showEmailButton = false;
    public boolean showDirectDebitButton = false;
    public boolean showRecentlyJoinedButton = false;

    public RegistrationDisplayRules() {
    }
}
