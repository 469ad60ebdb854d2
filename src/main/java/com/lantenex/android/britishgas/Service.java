package com.lantenex.android.britishgas;

/**
 * Record of one back end service call as kept in the service_status table: which service, its
 * status, its label and when it was last requested and last succeeded.
 */
public class Service {

    /**
     * The back end services whose calls are recorded. The ordinal is stored in
     * service_status.service_enum: append new constants, never reorder.
     */
    public enum Name {
        OAMAuthenticate,
        AccountSummary,
        PaymentHistory,
        NectarGetLoyality,
        Content,
        GetHomePageMatrix,
        ConsumptionData,
        GetBillHistory,
        OpenAppointments,
        PushUpdateProfileService,
        APIStackOAMService,
        HomecareDocs,
        GetPrepayDetails,
        EnergyAccountsSummary
    }

    /**
     * The state of the last call. The ordinal is stored in service_status.status: never reorder.
     */
    public enum Status {
        NOT_REQUESTED,
        LOADING,
        SUCCESS,
        FAIL;

        /**
         * The constant with this ordinal, or NOT_REQUESTED for an unknown one.
         */
        public static Status fromOrdinal(final int ordinal) {
            for (Status status : values()) {
                if (status.ordinal() == ordinal) {
                    return status;
                }
            }
            return NOT_REQUESTED;
        }
    }

    private final Name name;
    private final Status status;
    private final String label;
    private final Integer accountId;
    private final long start;
    private final long end;

    /**
     * @param lastRequest time of the last request (ms), 0 if never
     * @param lastSuccess time of the last successful request (ms), 0 if never
     */
    public Service(final Name name, final Status status, final String label, final Integer accountId,
            final long lastRequest, final long lastSuccess) {
        this.name = name;
        this.status = status;
        this.label = label;
        this.accountId = accountId;
        this.start = lastRequest;
        this.end = lastSuccess;
    }

    public final Name getName() {
        return name;
    }

    public final Status getStatus() {
        return status;
    }

    public final String getLabel() {
        return label;
    }

    public final Integer getAccountId() {
        return accountId;
    }

    /** Time of the last request (ms). */
    public final long getStart() {
        return start;
    }

    /** Time of the last successful request (ms); 0 means never. */
    public final long getEnd() {
        return end;
    }
}
