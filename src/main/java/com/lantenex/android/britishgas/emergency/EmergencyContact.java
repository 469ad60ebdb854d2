/*
 * Plain holder for one emergency contact. Only title, caption and number can be read back, while
 * id, detail, sort order and icon resource id have setters alone.
 */
package com.lantenex.android.britishgas.emergency;

/**
 * Represents an Emergency View Item
 */
public final class EmergencyContact {
    private int id;
    private String title;
    private String caption;
    private String number;
    private String detail;
    private int sortOrder;
    private int iconResId;
    
    public String getTitle() {
        return title;
    }
    public void setTitle(final String title) {
        this.title = title;
    }
    public String getCaption() {
        return caption;
    }
    public void setCaption(final String caption) {
        this.caption = caption;
    }
    /**
     * EmergencyListActivity treats a null or whitespace-only number as none, showing an arrow cell
     * instead of a number.
     */
    public String getNumber() {
        return number;
    }
    public void setNumber(final String number) {
        this.number = number;
    }
    public void setDetail(final String detail) {
        this.detail = detail;
    }
    public void setSortOrder(final int sortOrder) {
        this.sortOrder = sortOrder;
    }
    public void setIconResId(final int iconResId) {
        this.iconResId = iconResId;
    }
    public void setId(final int id) {
        this.id = id;
    }  
    
}
