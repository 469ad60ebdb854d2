/*
 * Plain holder for a registration option's title, subtitle and its enabled, required and visible
 * flags.
 */
package com.lantenex.android.britishgas.register;

public final class RegistrationOptions {

    public String title = "";
    public String subtitle = "";
    public boolean enabled = false;
    public boolean required = false;
    public boolean visible = false;

    public RegistrationOptions() {

    }
}
