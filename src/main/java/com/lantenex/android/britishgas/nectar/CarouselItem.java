/*
 * Holds one carousel entry's description, date and points as raw strings, with plain getters and
 * setters. CarouselPagerAdapter formats the date and points only when it builds a page, so
 * unformatted values are stored here.
 */
package com.lantenex.android.britishgas.nectar;

/**
 * This class is a simple DTO class to store the data
 *
 */
public final class CarouselItem {
    private String description;
    private String date;
    private String points;

    public final String getDescription() {
        return description;
    }
    public final void setDescription(String description) {
        this.description = description;
    }
    public final String getDate() {
        return date;
    }
    public final void setDate(String date) {
        this.date = date;
    }
    public final String getPoints() {
        return points;
    }
    public final void setPoints(String points) {
        this.points = points;
    }

}
