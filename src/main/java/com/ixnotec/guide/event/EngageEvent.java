/*
 * Holds the settings of a guide transition that starts an engagement. They are set one field at a
 * time through setters and read back through getters, with no checks or defaults, so an unset
 * field stays null. ChatEvent extends it without adding anything.
 */
package com.ixnotec.guide.event;

import java.util.HashMap;

/**
 * A guide transition that starts an engagement: its engage data, its data pass, and whether and
 * how agent availability is checked first.
 */
public class EngageEvent extends GuideEvent {
    /**
     * The maps are stored and returned as given, not copied, so a change made through a getter's
     * result is seen by every other reader of this event.
     */
    private HashMap<String, String> data;
    private HashMap<String, String> dataPass;
    /**
     * Boxed, so it is null until set; unboxing it without a null check throws
     * NullPointerException.
     */
    private Boolean checkAgent;
    private String busy;
    private String offline;
    private String isNotHop;

    public final HashMap<String, String> getData() {
        return data;
    }

    public final HashMap<String, String> getDataPass() {
        return dataPass;
    }

    public final Boolean getCheckAgent() {
        return checkAgent;
    }

    public final String getBusy() {
        return busy;
    }

    public final String getOffline() {
        return offline;
    }

    public final String getIsNotHop() {
        return isNotHop;
    }

    public final void setData(HashMap<String, String> data) {
        this.data = data;
    }

    public final void setDataPass(HashMap<String, String> dataPass) {
        this.dataPass = dataPass;
    }

    public final void setCheckAgent(Boolean checkAgent) {
        this.checkAgent = checkAgent;
    }

    public final void setBusy(String busy) {
        this.busy = busy;
    }

    public final void setOffline(String offline) {
        this.offline = offline;
    }

    public final void setIsNotHop(String isNotHop) {
        this.isNotHop = isNotHop;
    }
}
