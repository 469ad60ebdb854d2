package com.lantenex.android.britishgas.graph;

import com.lantenex.android.britishgas.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * An enum of the four named seasons in the year.
 */
public enum GraphSeason {
    /**
     * Each constant pairs a colour resource id with an icon resource id, in that order.
     */
    WINTER(R.color.graph_winter, R.drawable.consumption_graph_season_icon_winter),
    SPRING(R.color.graph_spring, R.drawable.consumption_graph_season_icon_spring),
    SUMMER(R.color.graph_summer, R.drawable.consumption_graph_season_icon_summer),
    AUTUMN(R.color.graph_autumn, R.drawable.consumption_graph_season_icon_autumn);

    private int icon;
    private int colour;

    /**
     *
     * @param colour the season colour as a resource id
     * @param icon the season icon as a resource id
     */
    GraphSeason(int colour, int icon) {
        this.colour = colour;
        this.icon = icon;
    }

    public final int getColour() {
        return colour;
    }

    public final int getIcon() {
        return icon;
    }

    /**
     * Get an array of three seasons, all the same; whichever season contains the date.
     *
     * @param date the date to find the season of
     * @return an array of three GraphSeason
     */
    public static GraphSeason[] seasonsForDate(String date) {
        // Only a "dd/MM" prefix naming the first day of January, April, July or October matches.
        // Any other date returns null, so callers must handle null. The three entries stand for
        // the three months of the quarter.
        if (date.startsWith("01/01")) {
            return new GraphSeason[] {WINTER, WINTER, WINTER};
        } else if(date.startsWith("01/04")) {
            return new GraphSeason[] {SPRING, SPRING, SPRING};
        } else if(date.startsWith("01/07")) {
            return new GraphSeason[] {SUMMER, SUMMER, SUMMER};
        } else if(date.startsWith("01/10")) {
            return new GraphSeason[] {AUTUMN, AUTUMN, AUTUMN};
        } else {
            return null;
        }
    }

    /**
     *
     * @param qdiff Offset from current date in months
     * @return the season of the month at that offset
     */
    public static GraphSeason seasonForOffset(final int qdiff) {
        // The offset counts from today's month, and add rolls across years. Seasons are
        // three-month blocks with December in winter.
        Calendar sdate = new GregorianCalendar();
        sdate.add(Calendar.MONTH, qdiff);
        switch (sdate.get(Calendar.MONTH)) {
            case Calendar.DECEMBER:
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
                return WINTER;
            case Calendar.MARCH:
            case Calendar.APRIL:
            case Calendar.MAY:
                return SPRING;
            case Calendar.JUNE:
            case Calendar.JULY:
            case Calendar.AUGUST:
                return SUMMER;
            case Calendar.SEPTEMBER:
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
                return AUTUMN;
            // GregorianCalendar months are always 0 to 11, so this branch is never reached.
            default:
                return WINTER;
        }
    }
}
