/*
 * Declares the content URIs, column projections and code enums for the tables and views that one
 * content provider authority serves, so every caller can name a table and its columns the same
 * way. Each nested interface pairs a Uri, built by Uri.parse from the shared authority plus a
 * table path, with a String array of column names that can be passed as a query projection. Tables
 * refer to each other through foreign-key columns such as account_fk, contract_ac_fk,
 * bill_details_fk or ucrn_fk. The enums turn stored string or int codes into constants. Some
 * lookups fall back to a default constant and others return null. Nothing here keeps mutable state
 * or needs a call order; only the arrays' element order matters to anyone who reads cursor columns
 * by index.
 */
package com.lantenex.android.britishgas.providers;

import android.net.Uri;

/**
 * Holds only constants and nested types. Fields in these interfaces are implicitly public, static
 * and final, and nested interfaces and enums are implicitly static, so values are reached as
 * Cursors.Account.uri without any instance.
 */
public interface Cursors {

    /*
     * Properties table is a key-value pair store and is used to store
     * persistent preferences and application state.
     */
    public interface Properties {
        /**
         * Every Uri in this interface uses the same authority string, and only the last path
         * segment picks the table, so the provider must map each segment exactly as written, case
         * included.
         */
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/Properties");
        /**
         * Column order sets the order of a projection built from this array; inserting a name in
         * the middle shifts the index of every later column for code that reads a cursor by
         * position.
         */
        String[] columns = new String[] { "_id", "key", "value", "timestamp" };

        /**
         * Each constant carries the string form a caller gets from getLabel. The labels mix
         * underscore, hyphen and camelCase styles, so a label must be used as written and not
         * rebuilt from the constant name: USERNAME gives "username", but LOG_IN_STATUS gives
         * "loginStatus".
         */
        public static enum Values {
            LOGGED_IN("logged_in"),
            SAP_AVAILABLE("sap-available"),
            IGNORE("ignore"),
            USERNAME("username"),
            PASSWORD("password"),
            REMEMBER_CREDENTIALS("remember-credentials"),
            LOG_IN_STATUS("loginStatus"),
            LOG_IN_ERROR("loginError"),
            LOG_IN_STATUS_CODE("login_status_code"),
            ACTIVE_ACCOUNT_ID("active_account_id"),
            WELCOME_POPUP_SHOWN("welcomeShown"),
            LAST_ASV_PROMPT_MS("last_asv_prompt"),
            BOOKING_JOURNEY_CONTROL("booking_journey_control"),
            APP_RUN_COUNT("run_count"),
            BACKEND_SERVER("backend_server"),
            ACTIVE_CONTRACT_ID("active_contract"),
            ACTIVE_APPOINTMENT_ID("active_appointment"),
            ACTIVE_JOURNEY("active_journey"),
            OUTAGE("outage_flag"),
            BACK_END_SESSION("backend_session"),
            MOTD_LAST_CHECKED("motd_last_checked"),
            PRIORITY_BOOKING_CONTROL("priority_booking_control"),
            URGENT_SITUATION_QUESTION("urgent_situation_question"),
            URGENT_SITUATION_NUMBER("urgent_situation_number"),
            IS_NECTAR_GET_LOYALTY_REQUIRED("is_nectar_get_loyalty_required"),
            NECTAR_LOYALTY_PREVIOUS_STATUS_FLAG("nectar_loyalty_previous_status_flag"),
            NECTAR_LOYALTY_STATUS("nectar_loyalty_status"),
            IS_JCI("is_jci"),
            IS_MATRIX_CHANGED("is_matrix_changed"),
            HOME_MOVE_CONTROL_PREVIOUS("home_move_previous_control"),
            PREVIOUS_MATRIX_VALUE("previous_matrix"),
            NECTAR_INFO_MESSAGE_COUNT("nectar_info_message_count"),
            SHOW_DD_NOTIFICATION("show_dd_notification"),
            RESUME_CHAT_BUTTON_IDENTIFIER("resume_chat_button_identifier"),
            IS_REGISTERED_FOR_PUSH("is_registered_for_push");

            /**
             * Set once by the constructor and only read afterwards, through getLabel.
             */
            private String label;

            Values(String label) {
                this.label = label;
            }

            public final String getLabel() {
                return label;
            }
        }
    }

    /*
     * Account table caches account properties, with summary, list and detail
     * column projections.
     */
    public interface Account {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/Account");
        Uri uriWithId = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/Account/#");
        /**
         * The three projections read the same table at different widths. A column's index depends
         * on which array was used: "account_num" is index 1 in summaryColumns but index 6 in
         * detailColumns.
         */
        String[] summaryColumns = new String[] { "_id", "account_num", "type", "reportType", "timestamp" };
        String[] listColumns = new String[] { "_id", "email", "ucrn", "title", "first_name", "last_name", "status", "cur_balance", "payment_option", "timestamp" };
        /**
         * Holds 34 names, with "timestamp" at index 27 rather than last, because later columns
         * were appended after it. Appending keeps the earlier indexes stable, while inserting
         * shifts every later index.
         */
        String[] detailColumns = new String[] { "_id", "email", "ucrn", "title", "first_name", "last_name",
                "account_num", "type", "status", "account_code", "status_message", "status_code",
                "cur_balance", "recommended_payment_amount", "last_bill_amount", "last_bill_date",
                "last_payment_amount", "last_payment_date", "payment_option", "error_flag", "error_reason",
                "loading_flag", "hist_loading", "hist_error_flag", "hist_error_reason", "hist_status", "hist_msg" , "timestamp","esmart_bill_msg", "energy_extra_in_dd", "customer_account_message_text", "reportType", "eligible_to_book_annual_service_visit", "eligible_to_book_first_service_visit" };

        /**
         * The failure codes read as the negated sum of 1 for GAD, 2 for GMD and 4 for TRANSACTION.
         * For example, GAD_TRANSACTION is -(1 + 4) = -5, and all three together give -(1 + 2 + 4)
         * = -7.
         */
        public static enum AccountCode {
            
            ACCOUNT_CODE_PASS(0),
            ACCOUNT_CODE_FAIL_GAD(-1),
            ACCOUNT_CODE_FAIL_GMD(-2),
            ACCOUNT_CODE_FAIL_GAD_GMD(-3),
            ACCOUNT_CODE_FAIL_TRANSACTION(-4),
            ACCOUNT_CODE_FAIL_GAD_TRANSACTION(-5),
            ACCOUNT_CODE_FAIL_GMD_TRANSACTION(-6),
            ACCOUNT_CODE_FAIL_GAD_GMD_TRANSACTION(-7);
            
            private int accountCode;

            AccountCode(int accountCode) {
                this.accountCode = accountCode;
            }
        }
        
        /**
         * Maps each contract type to a one-letter code: SINGLE to "S" and COMBINED to "C".
         */
        public static enum ContractType {
            SINGLE("S"), COMBINED("C");

            private String label;

            ContractType(String label) {
                this.label = label;
            }
        }

        /**
         * Maps each account status to its display-cased text, which fromLabel matches exactly.
         */
        public static enum AccountStatus {
            ACTIVE("Active"), CLOSED("Closed"), NEW("New");
            private String label;

            AccountStatus(String label) {
                this.label = label;
            }

            /**
             * Runs a linear scan with case-sensitive String.equals, so "active" does not match
             * ACTIVE. A null argument matches nothing because equals(null) is false.
             */
            public static AccountStatus fromLabel(String label) {
                for (AccountStatus type : AccountStatus.values()) {
                    if (type.label.equals(label)) {
                        return type;
                    }
                }
                // An unknown or null label yields null rather than a default, so callers must
                // handle null before using the result.
                return null;
            }
        }
    }

    /**
     * Combines account columns (account_num, title, names, email, type) with the business-account
     * columns under one Uri. The projection starts with "account_fk" and has no "_id" column.
     */
    public interface BusinessAccountView {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/BusinessAccountView");
        String[] columns = new String[] { "account_fk", "account_num", "title", "first_name", "last_name", "email", "type", "phone_num", "business_name", "site_number", "meter_id", "meter_point_reference", "supply_number", "reading_type_day", "reading_type_evening", "reading_type_night", "timestamp" };
    }

    public interface BusinessAccount {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/BusinessAccount");
        /**
         * Carries the business-only fields and links each row to its account through account_fk.
         * The view above returns the same fields alongside account columns.
         */
        String[] columns = new String[] { "_id", "account_fk", "phone_num", "business_name", "site_number", "meter_id", "meter_point_reference", "supply_number", "reading_type_day", "reading_type_evening", "reading_type_night", "timestamp" };
    }

    /**
     * Consumption table caches energy consumption records per contract
     * account.
     */
    public interface Consumption {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/Consumption");
        /**
         * The time column here is spelled "time_stamp", unlike the "timestamp" used by most
         * tables, and the foreign key is "contract_ac_fk". Both must be used as written.
         */
        String[] columns = new String[] { "_id", "contract_ac_fk", "energy", "period", "total_usage", "total_cost", "start_date", "end_date", "tariff_details", "is_day_night", "time_stamp" };

        /**
         * Period label stored with every consumption record.
         */
        public static enum ConsumptionPeriod {
            /**
             * The previous-period codes are the current ones prefixed with "P": CURRENT_QUARTERLY
             * is "Q" and PREVIOUS_QUARTERLY is "PQ". Monthly codes follow the same pattern with
             * "M".
             */
            PREVIOUS_QUARTERLY("PQ"), PREVIOUS_MONTHLY("PM"), CURRENT_QUARTERLY("Q"), CURRENT_MONTHLY("M");

            private String label;

            ConsumptionPeriod(String label) {
                this.label = label;
            }

            public final String getLabel() {
                return label;
            }
        }
    }

    /**
     * MeterRead table caches meter reads per contract account.
     */
    public interface MeterRead {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/MeterRead");
        /**
         * Uses the same foreign-key spelling, "contract_ac_fk", as Consumption, so rows from both
         * tables can be filtered by the same contract key.
         */
        String[] columns = new String[] { "_id", "contract_ac_fk", "energy", "type", "date", "tariff_details", "timestamp" };
    }

    /**
     * The comparison data table stores average, maximum, minimum and own
     * usage figures per contract account.
     */
    public interface ComparisonData {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/ComparisonData");
        /**
         * The contract foreign key is spelled "contract_acc_fk" here, with a double c, unlike
         * "contract_ac_fk" in Consumption and MeterRead. Selections against this table must use
         * this spelling.
         */
        String[] columns = new String[] { "_id", "contract_acc_fk", "status", "msg", "av_kwh", "av_co2", "av_cost",
                "max_kwh", "max_co2", "max_cost", "min_kwh", "min_co2", "min_cost", "your_kwh", "your_co2",
                "your_cost",
                "your_level",
                "timestamp" };

    }

    /**
     * Payment History table stores the payment history records of an account.
     */

    public interface PaymentHistory {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/PaymentHistory");
        /**
         * Keeps an "idx" column next to date and the amounts. It stores a stored index with each
         * payment row.
         */
        String[] columns = new String[] { "_id", "status", "account_fk", "type", "date", "debit", "credit", "balance",
                "idx", "timestamp" };
    }

    /**
     * Contract Account table stores all contract account related details,
     * linked to an account through account_fk.
     */
    public interface ContractAccount {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/ContractAccount");
        Uri uriWithId = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/ContractAccount/#");
        /**
         * Uses its own path segment, ContractAccountDistinctFK, and not a suffix of the table
         * path. The provider resolves it separately from uri and uriWithId, though both read the
         * same columns array.
         */
        Uri distinctUri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/ContractAccountDistinctFK");
        /**
         * Each contract row belongs to an account through account_fk and carries its own loading,
         * error, status and message columns (con_loading, con_error, con_status, con_msg).
         */
        String[] columns = new String[] { "_id", "account_fk", "mr_date", "mr_freq", "type", "tariff_name", "mpanprn",
                "meter_serial_number", "meter_equipment_number", "meter_type",
                "dials", "num_of_registers", "register_number", "last_reading", "last_day_reading",
                "last_night_reading", "con_loading", "con_error", "con_status", "con_msg", "is_tou_tariff",
                "account_sub_type", "matrix_definition", "timestamp" };
    }

    public interface ContactDetails {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/ContactDetails");
        Uri distinctUri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/ContactDetailsDistinctFK");
        /**
         * Uses a ContactDetailsDistinctFK path alongside the plain table path, in the same way
         * ContractAccount does, and keys each row by account_fk.
         */
        String[] columns = new String[] { "_id", "account_fk", "cust_care_num", "home_num", "mobile_num",
                "timestamp" };
    }

    public interface Proposition {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/Proposition");
        Uri distinctUri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/PropositionDistinctFK");
        /**
         * Each proposition row has separate bookable flags and reason texts for breakdown and for
         * asv. Products below point back to it through proposition_fk.
         */
        String[] columns = new String[] { "_id", "account_fk", "name", "superscript", "breakdown_bookable",
                "asv_bookable", "breakdown_reason", "asv_reason", "timestamp" };
    }

    public interface SupplyAddress {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/SupplyAddress");
        /**
         * The full projection has 13 columns, including a precombined address_combined field; the
         * Address interface below reads the same table with a narrower, reordered projection.
         */
        String[] columns = new String[] { "_id", "account_fk", "house_num", "sub_building_name", "street", "house_name",
                "locality", "county", "city", "post_code", "country", "address_combined", "timestamp" };
    }

    /**
     * Priority booking questions, by business sector, in sequence order.
     */
    public interface PriorityQuestion {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/PriorityQuestion");
        String[] columns = new String[] { "_id", "question", "sequence", "business_sector", "timestamp" };
    }

    /**
     * A supply address read as postal lines (AddressHelper reads indexes 2 to 10): line 1 house
     * number, line 2 sub-building, line 3 street, "city" the house name, county the locality,
     * postcode, "country" the county, notes the town and contact name the country.
     */
    public interface Address {
        /**
         * Reuses the SupplyAddress Uri, so both interfaces query one table and differ only in
         * projection.
         */
        Uri uri = SupplyAddress.uri;
        /**
         * This order differs from SupplyAddress: post_code comes before county and city, and
         * address_combined and timestamp are left out. Index 7 here is "post_code", while in
         * SupplyAddress index 7 is "county".
         */
        String[] columns = new String[] { "_id", "account_fk", "house_num", "sub_building_name", "street",
                "house_name", "locality", "post_code", "county", "city", "country" };
    }

    public interface Product {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/Product");
        /**
         * Each product row links to both a proposition and an account. Its product-level breakdown
         * flag and reason are stored apart from the proposition's own flags.
         */
        String[] columns = new String[] { "_id", "proposition_fk", "account_fk", "code", "superscript", "description",
                "supported", "reason", // supported message
                "num_to_call", // number to call
                "product_breakdown_bookable", "product_breakdown_reason" };
    }

    public interface Appliance {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/Appliance");
        /**
         * Appliances hang off a product through product_fk, and ApplianceFault rows in turn point
         * at an appliance and a product.
         */
        String[] columns = new String[] { "_id", "product_fk", "appliance_id", "description", "bus_sector",
                "is_inspectable" };
    }

    public interface ApplianceFault {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/ApplianceFault");
        /**
         * Carries both appliance_fk and product_fk, so a fault can be selected by either parent.
         */
        String[] columns = new String[] { "_id", "appliance_fk", "product_fk", "fault_code", "short_desc", "long_desc" };
    }

    public interface OpenAppointment {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/OpenAppointment");
        /**
         * Stores the slot date twice, as text in slot_date and as a number in slot_date_millis.
         * The column "rechedulable" must be queried with that spelling.
         */
        String[] columns = new String[] { "_id", "account_fk", "work_request", "status", "status_msg", "appt_title",
                "slot_date", "slot_date_millis", "slot_type", "start_time", "end_time", "viewable", "cancellable",
                "rechedulable", "timestamp", "priority", "contact_num" };
    }

    public interface BookedFault {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/BookedFault");
        /**
         * Links each fault to its appointment through open_appt_fk, the only foreign key in this
         * projection.
         */
        String[] columns = new String[] { "_id", "open_appt_fk", "appliance_id", "fault_code", "long_desc",
                "timestamp" };
    }

    public interface CalendarEvents {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/CalendarEvents");
        /**
         * Ties a work_request and an account to a stored event_id. It is the only projection here
         * without a timestamp column except a few reference tables.
         */
        String[] columns = new String[] { "_id", "work_request", "event_id", "account_fk" };
    }

    public interface EmergencyContacts {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/EmergencyContacts");
        String[] columns = new String[] { "_id", "title", "caption", "number1", "image_name",
                "contact_drill_down_level", "contact_ref_id", "timestamp" };
    }

    public interface PropertyDetails {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/PropertyDetails");
        String[] columns = new String[] { "_id", "account_fk", "property_type", "num_of_beds", "num_of_occupants",
                "age_of_property", "contract_acc_fk", "timestamp" };

    }

    public interface ServiceStatus {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/ServiceStatus");
        /**
         * Keeps both last_request and last_successful_request, so a failed request can be told
         * apart from the last one that worked.
         */
        String[] columns = new String[] { "_id", "service_enum", "name", "status", "message", "id_fk", "last_request",
                "last_successful_request" };

    }

    public interface Content {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/Content");
        /**
         * The smallest projection: a row id, a key_enum and its source.
         */
        String[] columns = new String[] { "_id", "key_enum", "source" };

    }

    public interface BillDetails {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/BillDetails");
        /**
         * The trailing comma after "adjustment_stat" is legal in a Java array initializer and adds
         * no element; the array holds 18 names.
         */
        String[] columns = new String[] { "_id", "account_fk", "date_of_bill", "due_amt", "stmp_period",
                "prev_balance", "start_balance", "prev_paid_amt", "gas_cost", "elec_cost", "discount_amt",
                "sub_total", "dd_text",
                "vat_amount", "vat_rate", "new_balance", "adjustment_amt", "adjustment_stat", };
    }

    public interface BillDiscount {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/BillDiscount");
        /**
         * BillDiscount, BillMeterRead and BillAdjustment rows each point at a BillDetails row
         * through bill_details_fk.
         */
        String[] columns = new String[] { "_id", "bill_details_fk", "type", "value" };
    }

    public interface BillMeterRead {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/BillMeterRead");
        /**
         * Like OpenAppointment, it stores the date both as text in date and as a number in
         * date_long.
         */
        String[] columns = new String[] { "_id", "bill_details_fk", "energy_type", "date", "date_long", "reading",
                "read_type", "register" };
    }

    public interface BillAdjustment {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/BillAdjustment");
        String[] columns = new String[] { "_id", "bill_details_fk", "date", "code", "amt_str", "suffix" };
    }

    public interface LandlordDetails {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/LandlordDetails");
        /**
         * A small per-account table with the customer service number and cp12_exp.
         */
        String[] columns = new String[] { "_id", "account_fk", "cust_svc_no", "cp12_exp" };
    }

    public interface HomecareDocs {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/HomecareDocs");
        Uri distinctUri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/HomecareDocsDistinctFK");
        /**
         * Each document row carries a read_status, and the table has a HomecareDocsDistinctFK path
         * next to the plain one.
         */
        String[] columns = new String[] { "_id", "account_fk", "docid", "date", "document_name", "content_type",
                "corres_desti", "read_status" };
    }

    public interface PushMessage {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/PushMessage");
        Uri distinctUri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/PushMessageDistinctFK");
        /**
         * Has no account_fk, unlike most tables, so its rows are not tied to one account by this
         * projection.
         */
        String[] columns = new String[] { "_id", "message_content", "time_stamp", "date", "time", "push_type",
                "message_url", "message_body", "transaction_id", "update_server" };
    }

    public interface DDCPSSummary {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/DDCPSSummary");
        /**
         * The column names here are camelCase ("nextPaymentAmount"), unlike the snake_case used in
         * most other tables, and must be queried as written.
         */
        String[] columns = new String[] { "_id", "account", "nextPaymentAmount", "nextPaymentDate",
                "previousReassessmentDate", "eventType", "oldInstalmentAmount", "newInstalmentAmount",
                "newInstalmentEffectiveDate", "isInstalmentChangeHonoured", "reassessmentType",
                "recommendedInstalmentAmount", "contracts" };
    }

    
    
    /* 
     Prepay Nectar
     */

    public interface NectarTransactionStatus {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/NectarTransactionStatus");
        Uri uriWithId = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/NectarTransactionStatus/#");
        /**
         * Rows are keyed by ucrn_fk rather than account_fk, and the table has a uriWithId form
         * alongside uri.
         */
        String[] columns = new String[] { "_id", "ucrn_fk", "nectar_step", "status_error_text", "status_code",
                "timestamp" };

        /**
         * Has the same ten codes as NectarAccountStatus below. Being a separate type, a constant
         * of one cannot stand in for the other. This enum has no lookup method.
         */
        public static enum NectarTransactionHistoryStatus {
            ACTIVE("6000"), PRE_REGISTRATION("6001"), NO_MEMBERSHIP("6002"), ACTIVE_TRANSACTION_HISTORY_FAIL("6003"), PRE_REGISTRATION_TRANSACTION_HISTORY_FAIL(
                    "6004"), FAIL("-6000"), CLOSED("-6010"), SUSPENDED("-6011"), ARCHIEVED("-6012"), FROZEN("-6013");

            private String label;

            NectarTransactionHistoryStatus(String label) {
                this.label = label;
            }
        }

    }

    public interface NectarTransactionHistory {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/NectarTransactionHistory");
        Uri uriWithId = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/NectarTransactionHistory/#");
        /**
         * Shares ucrn_fk with the status table and adds transaction_id_fk. Each row also carries
         * an "idx" column, like PaymentHistory.
         */
        String[] columns = new String[] { "_id", "transaction_id_fk", "ucrn_fk", "transaction_points",
                "transaction_date", "transaction_description", "transaction_additional_description", "idx",
                "timestamp", "transaction_type_code", "transaction_point_id", "transaction_status" };
    }

    public interface NectarAccountSummary {
        /**
         * The path segment starts with a lowercase letter, unlike every other table here, so it
         * must be matched with that case.
         */
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/nectarAccountSummary");
        Uri uriWithId = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/nectarAccountSummary/#");
        String[] columns = new String[] { "_id", "ucrn", "loyalty_membership_id", "nectar_card_number",
                "loyalty_status", "total_nectar_points_earned", "nectar_points_balance", "date_balance_received",
                "nectar_step", "status_error_text", "status_code" };

        public static enum NectarAccountStatus {
            ACTIVE("6000"), PRE_REGISTRATION("6001"), NO_MEMBERSHIP("6002"), ACTIVE_TRANSACTION_HISTORY_FAIL("6003"), PRE_REGISTRATION_TRANSACTION_HISTORY_FAIL(
                    "6004"), FAIL("-6000"), CLOSED("-6010"), SUSPENDED("-6011"), ARCHIEVED("-6012"), FROZEN("-6013");

            private String label;

            NectarAccountStatus(String label) {
                this.label = label;
            }

            /**
             * Scans values() with case-sensitive equals. For example, "-6011" returns SUSPENDED,
             * while "6011" or null matches nothing.
             */
            public static NectarAccountStatus fromLabel(String label) {
                NectarAccountStatus[] nectarTransactions = NectarAccountSummary.NectarAccountStatus.values();
                for (NectarAccountStatus type : nectarTransactions) {
                    if (type.label.equals(label)) {
                        return type;
                    }
                }
                // Like AccountStatus.fromLabel, it returns null when nothing matches, not a
                // default.
                return null;
            }
        }
    }

    /*
     * Account types with their code, display name and energy type.
     */

    public static enum AccountType {
        /**
         * The third argument is the energy type. COMBINED and INSURANCE_AND_REPAIR pass an empty
         * string, so getEnergyType returns "" for them, never null.
         */
        GAS("G", "Gas", "Gas"), 
        ELECTRICITY("E", "Electricity", "Electricity"), 
        COMBINED("C", "Combined", ""), 
        INSURANCE_AND_REPAIR("S", "Home Services", ""),

        // Business account types
        BUSINESS_ELECTRICITY("BE", "Business Electricity", "Electricity"), 
        BUSINESS_GAS("BG", "Business Gas", "Gas"),
        PREPAY("PP", "Prepay", "Prepayment"),
        // Prepay Dumb
        PREPAY_DUMB("PP_DUMB","Prepay_dumb","Prepayment_dumb"), 
                
        /**
         * The prepay and smart types below are outside every predicate at the end of this enum:
         * isGas, isElectricity, isResidential and isBusiness all return false for them.
         */
        MY_ENERGY_PSER("PSER", "My Energy Presmart", "my energy presmart"), 
        MY_ENERGY_SER("SER", "My Energy Smart", "my energy smart"), 
        PP_PSER("PP_PSER", "Prepay Pser", "Prepayment and Pser"),
        
        // Prepay Dumb PSER
        PP_DUMB_PSER("PP_DUMB_PSER", "Prepay Dumb Pser", "Prepayment dumb and Pser");

        private String label;
        /**
         * This private field is separate from Enum.name(). getName returns the display text, so
         * INSURANCE_AND_REPAIR.getName() is "Home Services" while INSURANCE_AND_REPAIR.name() is
         * "INSURANCE_AND_REPAIR".
         */
        private String name;
        private String energyType;

        AccountType(String label, String name, String energyType) {
            this.label = label;
            this.name = name;
            this.energyType = energyType;
        }

        public final String getLabel() {
            return label;
        }

        public final String getName() {
            return name;
        }

        public final String getEnergyType() {
            return energyType;
        }

        /**
         * Matches the display name with case-sensitive equals, so "Gas" gives GAS but "gas" does
         * not match.
         */
        public static AccountType fromName(String name) {
            AccountType defaultType = INSURANCE_AND_REPAIR;
            AccountType[] types = AccountType.values();
            for (AccountType type : types) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            // Any unmatched name, null included (equals(null) is false), falls back to
            // INSURANCE_AND_REPAIR rather than null. Callers therefore cannot tell an unknown name
            // from a real home-services match.
            return defaultType;
        }

        /**
         * Matches codes such as "BG" exactly and case-sensitively. For example, "bg" misses every
         * label and returns INSURANCE_AND_REPAIR.
         */
        public static AccountType fromLabel(String label) {
            AccountType defaultType = INSURANCE_AND_REPAIR;
            // Returns the default here for null, the same result the loop would give for a label
            // that matches nothing.
            if (label == null) {
                return defaultType;
            }
            AccountType[] types = AccountType.values();
            for (AccountType type : types) {
                if (type.label.equals(label)) {
                    return type;
                }
            }
            return defaultType;
        }

        /**
         * Covers only the two single-fuel gas types. COMBINED and the prepay types return false,
         * even though some of them supply gas.
         */
        public final boolean isGas() {
            return equals(GAS) || equals(BUSINESS_GAS);
        }

        public final boolean isElectricity() {
            return equals(ELECTRICITY) || equals(BUSINESS_ELECTRICITY);
        }

        /**
         * Residential means exactly these four constants, so every business, prepay and smart type
         * returns false.
         */
        public final boolean isResidential() {
            return equals(GAS) || equals(ELECTRICITY) || equals(COMBINED) || equals(INSURANCE_AND_REPAIR);
        }

        /**
         * Only the two business types return true. BusinessAccount and BusinessAccountView hold
         * their extra columns.
         */
        public final boolean isBusiness() {
            return equals(BUSINESS_GAS) || equals(BUSINESS_ELECTRICITY);
        }

    }

    public interface HomePageMatrix {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/HomePageMatrix");
        Uri distinctUri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/HomePageMatrixDistinctFK");
        /**
         * Each tile row names a position, an activityFQN and previewFQN, both icon states and the
         * must_be_logged_in and visible flags. A HomePageMatrixDistinctFK path is also defined.
         */
        String[] columns = new String[] { "_id", "tile_position", "tile_name", "activityFQN", "disabled_icon",
                "enabled_icon", "must_be_logged_in", "previewFQN", "visible", "tile_id" };
    }

    /*
     * Meter register types with their short code and long name.
     */
    public static enum RegisterType {
        /**
         * Each register type has a one-letter code and a lowercase long name. The two lookups
         * below fall back to different defaults.
         */
        SINGLE("S", "single"), DAY("D", "day"), EVENING("E", "evening"), NIGHT("N", "night");

        private String code;
        private String longName;

        RegisterType(String code, String longName) {
            this.code = code;
            this.longName = longName;
        }

        public final String getCode() {
            return code;
        }

        public final String getLongName() {
            return longName;
        }

        /**
         * Compares with equalsIgnoreCase, so "Night" and "NIGHT" both give NIGHT. Null or an
         * unknown name gives SINGLE.
         */
        public static RegisterType fromLongName(String longName) {
            RegisterType defaultType = SINGLE;
            RegisterType[] types = RegisterType.values();
            for (RegisterType type : types) {
                if (type.longName.equalsIgnoreCase(longName)) {
                    return type;
                }
            }
            return defaultType;
        }

        /**
         * Also ignores case, so "n" gives NIGHT. The fallback here is DAY, not SINGLE, so
         * fromCode("x") and fromLongName("x") return different constants.
         */
        public static RegisterType fromCode(String code) {
            RegisterType defaultType = DAY;
            RegisterType[] types = RegisterType.values();
            for (RegisterType type : types) {
                if (type.code.equalsIgnoreCase(code)) {
                    return type;
                }
            }
            return defaultType;
        }
    }

    
    
    
    //================================================================================
    // Prepay Accounts
    //================================================================================
    
    // Gift SCN Cache
    public interface GiftScnCacheDetails {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/GiftScnCacheDetails");
        /**
         * Parses the same string as uri, so rawUri and uri address the same path. Any different
         * handling would have to come from how a caller uses it, not from the Uri itself.
         */
        Uri rawUri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/GiftScnCacheDetails");
        String[] columns = new String[] { "_id", "sender_ucrn", "smart_card_number", "recipient_fuel_type",
                "recipient_address", "recipient_address_for_ui", "recipient_email", "recipient_account_number",
                "recipient_title", "recipient_first_name", "recipient_last_name", "topup_amount" };
    }

    public interface PrepayPersonalPreference {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/PrepayPersonalPreference");
        Uri distinctUri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/PrepayPersonalPreferenceDistinctFK");
        /**
         * Keyed by both account_fk and smart_card_number, and holds contact and meter-read
         * frequency preferences with a status_code.
         */
        String[] columns = new String[] { "_id", "account_fk", "smart_card_number", "email", "mobile_number",
                "sms_preference", "existing_meter_frequency", "meter_read_frequency_preference", "cp_number", "status_code" };
    }

    // Prepay Smart Topup History
    public interface PrepaySmartTopupHistory {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/PrepaySmartTopupHistory");
        Uri distinctUri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/PrepaySmartTopupHistoryDistinctFK");
        /**
         * Stores the vend date and time separately and also together in vend_date_and_time. A sort
         * on one combined value needs that last column.
         */
        String[] columns = new String[] { "_id", "account_fk", "smart_card_number", "vend_date", "vend_time",
                "vend_amount", "vend_channel", "vend_code" , "vend_date_and_time"};
    }

    
    // Prepay Account Details
    public interface SmartPrePayAccountDetails {
        Uri uri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/SmartPrePayAccountDetails");
        Uri distinctUri = Uri.parse("content://com.lantenex.android.britishgas.providers.BGContentProvider/SmartPrePayAccountDetailsDistinctFK");
        /**
         * Holds two parallel groups, the current balance (timestamp_*) and the last top-up
         * (lasttopup_*). Each group has its own status code and error text, so one can fail while
         * the other succeeds.
         */
        String[] columns = new String[] { "_id", "account_fk", "smart_card_number", "timestamp_balance_time",
                "timestamp_balance_date", "timestamp_balance_amount", "timestamp_status_code",
                "timestamp_error_text", "lasttopup_balance_time", "lasttopup_balance_date",
                "lasttopup_balance_amount", "lasttopup_balance_status_code", "lasttopup_balance_error_text",
                "prepay_status_code", "matrix_definition","account_sub_type", "scn_error_text" };
    }
    
}
