package com.lantenex.android.britishgas.breakdown;

/**
 * Statuses an appointment can have.
 */
public enum AppointmentStatus {

    /**
     * Declaration order sets the ordinals, so keep it if ordinals are stored or compared.
     */
    SCHED,
    PEND,
    DISP,
    HOLD,
    ALLOC,
    ROUTE,
    SITE,
    COMP,
    NA,
    NA1,
    NA2,
    NAW;

}
