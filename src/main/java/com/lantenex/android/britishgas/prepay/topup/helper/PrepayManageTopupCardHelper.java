package com.lantenex.android.britishgas.prepay.topup.helper;

/**
 * Holds enums whose string values name card operations and top up journeys.
 */
public final class PrepayManageTopupCardHelper {

    /**
     * The Enum ManageCardOperation. The distinction can be done between adding, deleting and changing card types.
     */
    public static enum ManageCardOperation {

        /** The change card operation .*/
        CHANGE_CARD("changeCard"),
        /**  The delete card operation .*/
        DELETE_CARD("deleteCard"),
        /**  The add card operation .*/
        ADD_CARD("addCard");

        /**  The manage card operation. */
        private String manageCardOperation;

        /**
         * Instantiates a new manage card operation.
         *
         * @param manageCardOperation value of operation
         */
        ManageCardOperation(final String manageCardOperation) {
            this.manageCardOperation = manageCardOperation;
        }

        /**
         * Gets operation name.
         *
         * @return name of operation
         */
        public String getOperationName() {
            return manageCardOperation;
        }
    }

    /**
     * The Enum JourneyIdentifier.
     */
    public static enum JourneyIdentifier {

        /**  The journey identifier for the top up screen.*/
        TOP_UP_SCREEN("TopUpScreen"),
        /**  The journey identifier for the account summary screen.*/
        ACCOUNT_SUMMARY("AccountSummary"),
        /**  The journey identifier for adding a card after a top up.*/
        TOP_UP_WITH_ADD_CARD("AddCardAfterTopUP");

        /** The journey identifier. */
        private String journeyIdentifier;

        /**
         * Instantiates a new journey identifier.
         *
         * @param journeyIdentifier value of journey identifier.
         */
        JourneyIdentifier(final String journeyIdentifier) {
            this.journeyIdentifier = journeyIdentifier;
        }

        /**
         * Gets the identifier name.
         *
         * @return journey identifier name.
         */
        public String getIdentifierName() {
            return journeyIdentifier;
        }
    }

}
