/*
 * Keeps a local SQLite database, opened through SQLCipher, at schema version 4 by chaining
 * numbered upgrade steps. upgrade(db, oldVersion) walks the versions from oldVersion + 1 up to 4.
 * For each version it builds the name of the private step from the previous and next version and
 * invokes that method by reflection, with the database as its sole argument. Step 0 to 1 creates
 * the base tables, unique indexes and three views, and each later step adds tables or columns on
 * top of what earlier steps left. removeDatabase drops every view and table those steps create,
 * and the shared instance keeps no state of its own, so each call acts only on the database passed
 * in.
 */
package com.lantenex.android.britishgas.providers;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.testing.TestLog;

import java.lang.reflect.Method;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class is responsible for maintaining database schema, it makes sure that
 * the local database version is up to date with the app version.
 * Each step is a private method named "upgrade&lt;from&gt;To&lt;to&gt;" that is
 * looked up and invoked by reflection.
 */
public final class DatabaseSchemaManager {

	/**
	 * Log tag passed to TestLog for each message that upgrade writes.
	 */
	private static String TAG = "e";

	/**
	 * Created lazily by getInstance. It holds no fields, so one instance serves any number of
	 * databases.
	 */
	private static DatabaseSchemaManager instance;

	/**
	 * Returns the shared instance and creates it on the first call.
	 */
	public static DatabaseSchemaManager getInstance() {
		if (instance == null) {
			instance = new DatabaseSchemaManager();
		}
		return instance;
	}

	/**
	 * Private, so the only instance is the one handed out by getInstance.
	 */
	private DatabaseSchemaManager() {
	}

	/**
	 * Upgrade from one version to another
	 * 
	 * @param mDb
	 * @param oldVersion
	 */
	public final void upgrade(final SQLiteDatabase mDb, int oldVersion) {
		// The target version 4 is written here and again in the loop bound below. Adding a step
		// means raising both and adding a private method named for the new version pair.
		TestLog.debug(TAG, "Upgrading database from version: " + oldVersion
				+ " to 4...");

		// getDeclaredMethods includes this class's private step methods but not inherited ones, so
		// every step must be declared in this class itself.
		Method[] allMethods = getClass().getDeclaredMethods();

		// Each pass moves the schema forward by one version. With oldVersion 1 the loop runs for i
		// = 2, 3, 4 and calls upgrade1To2, upgrade2To3 and upgrade3To4. With oldVersion 0 all four
		// steps run, and with oldVersion 4 or higher the body never runs and the database is left
		// untouched.
		for (int i = oldVersion + 1; i <= 4; i++) {

			// oldVersion is advanced at the end of every pass, so here it always equals i - 1 and
			// the name always describes a one-version step.
			String methodNameToCall = "upgrade" + oldVersion + "To" + i;

			// Set only after an invoke returns normally. It stays false when no declared method
			// has the built name.
			boolean methodCalled = false;

			// Matches by name only. The single-element argument array below must fit the step's
			// parameter list, or invoke throws and the upgrade stops.
			for (int j = 0; j < allMethods.length; j++) {
				// The search does not stop at the first match, so every declared method that
				// carries the name is invoked in turn.
				String methodName = allMethods[j].getName();

				if (methodName.equals(methodNameToCall)) {
					// The database is the only argument, matching the single SQLiteDatabase
					// parameter that each step method declares.
					Object[] args = new Object[1];
					args[0] = mDb;
					// invoke wraps any exception thrown inside the step. It is rethrown here,
					// with the stack trace printed only while testing, so no later step runs.
					try {
						// Passing this runs the private instance method on the shared instance.
						allMethods[j].invoke(this, args);
						methodCalled = true;
					} catch (Exception e) {
						if (BritishGasApplication.isTesting()) {
							e.printStackTrace();
						}
						// Wrapping in RuntimeException lets the failure leave upgrade without a
						// throws clause. The SQL error from the step sits two causes deep: this
						// exception wraps InvocationTargetException, which wraps the original
						// error.
						throw new RuntimeException(e);
					}
				}
			}

			// A missing step is only logged. The loop still moves on to the next
			// version, so later steps run against whatever the earlier one left in place.
			if (!methodCalled) {
				// Only an error log entry is written, so a caller cannot tell from upgrade's
				// result that a version was skipped.
				TestLog.error(TAG, String.format(
						"Upgrade script **failed** from version %d to %d",
						oldVersion, i));
			}

			// Keeps the name built at the top of the next pass pointing from the version just
			// reached.
			oldVersion++;
		}

	}

	/**
	 * Creates tables and views
	 * 
	 * @param mDb
	 */
	private void upgrade0To1(final SQLiteDatabase mDb) {
		// Base schema step, run when upgrade starts from version 0. This class opens no
		// transaction, so if one statement fails, the tables created before it stay unless the
		// caller wraps the upgrade in a transaction. REFERENCES clauses here name only a table,
		// which in SQLite means that table's primary key _id. ON DELETE CASCADE takes effect only
		// when foreign key enforcement is switched on for the connection, and nothing in this
		// class switches it on.
		mDb.execSQL("CREATE TABLE consumption( _id integer primary key autoincrement, "
				+ "contract_ac_fk TEXT REFERENCES contract_account ON DELETE CASCADE,"
				+ "energy TEXT, period TEXT, total_usage REAL, total_cost REAL, "
				+ " REAL, start_date TEXT, end_date TEXT,"
				+ "tariff_details TEXT,is_day_night TEXT,time_stamp INTEGER );");

		// Allows one consumption row per contract account, energy, period and start date. A second
		// plain insert with the same four values fails unless the insert names a conflict clause.
		// removeDatabase drops the index by this exact name, so the two spellings must stay the
		// same.
		mDb.execSQL("CREATE UNIQUE INDEX cosumption_unique_index ON consumption (contract_ac_fk, energy, period, start_date);");

		// Unlike consumption, meter_read has no unique index, so inserting the same reading again
		// adds another row.
		mDb.execSQL("CREATE TABLE meter_read( _id integer primary key autoincrement, contract_ac_fk TEXT REFERENCES contract_account ON DELETE CASCADE,"
				+ "energy TEXT, type TEXT, date TEXT, "
				+ " REAL, tariff_details TEXT, timestamp INTEGER );");

		// account_fk together with idx identifies one history entry, as the unique index below
		// enforces.
		mDb.execSQL("CREATE TABLE payment_history( _id integer primary key autoincrement, "
				+ "status INTEGER, "
				+ "account_fk TEXT REFERENCES account ON DELETE CASCADE,"
				+ "type TEXT, date TEXT, debit REAL, credit REAL, balance REAL, idx INTEGER, timestamp INTEGER );");

		// This will work due to account table created below
		mDb.execSQL("CREATE UNIQUE INDEX payment_history_unique_index ON payment_history (account_fk,idx);");

		// The index below allows at most one contract account per account and type. The customer
		// view joins this table to account through account_fk.
		mDb.execSQL("CREATE TABLE contract_account( _id integer primary key autoincrement, account_fk INTEGER REFERENCES account ON DELETE CASCADE, mr_date TEXT, mr_freq TEXT, "
				+ "type TEXT, tariff_name TEXT, "
				+ "mpanprn TEXT, meter_serial_number TEXT, meter_equipment_number TEXT, meter_type TEXT,dials INTEGER, num_of_registers INTEGER, register_number TEXT, "
				+ "last_reading TEXT, last_day_reading TEXT, last_night_reading TEXT, con_loading BOOLEAN, con_error BOOLEAN, con_msg TEXT, con_status TEXT, "
				+ "is_tou_tariff TEXT, " + "timestamp INTEGER"

				+ ", matrix_definition TEXT, "
				+ "account_sub_type TEXT"

				+ " );");
		mDb.execSQL("CREATE UNIQUE INDEX contract_account_unique_index ON contract_account (account_fk,type);");

		// Key-value store. The unique index on key keeps one row per key, so storing a key that
		// already exists needs an update or a replace rather than a plain insert.
		mDb.execSQL("CREATE TABLE properties( _id integer primary key autoincrement, "
				+ "key TEXT, "
				+ "value TEXT, "
				+ "timestamp INTEGER );");
		mDb.execSQL("CREATE UNIQUE INDEX properties_unique_index ON properties (key);");

		// No unique index on account_fk, so an account may have several address rows. Each of them
		// then yields its own row in the joining views below.
		mDb.execSQL("CREATE TABLE supply_address( _id integer primary key autoincrement, "
				+ "account_fk INTEGER REFERENCES account ON DELETE CASCADE, "
				+ "house_num TEXT, sub_building_name TEXT, street TEXT, house_name TEXT, "
				+ "locality TEXT, county TEXT, city TEXT, post_code TEXT, country TEXT, "
				+ "timestamp INTEGER, address_combined TEXT );");

		mDb.execSQL("CREATE TABLE proposition( _id integer primary key autoincrement, "
				+ "account_fk INTEGER REFERENCES account ON DELETE CASCADE, "
				+ "name TEXT, superscript TEXT, breakdown_bookable BOOLEAN, asv_bookable BOOLEAN, breakdown_reason TEXT, asv_reason TEXT, "
				+ "timestamp INTEGER );");
		// SQLite treats NULLs as distinct in unique indexes, so rows with a null account_fk or a
		// null name are never rejected as duplicates here. The same rule holds for every unique
		// index in this step.
		mDb.execSQL("CREATE UNIQUE INDEX proposition_unique_idx ON proposition (account_fk, name);");

		mDb.execSQL("CREATE TABLE product( _id integer primary key autoincrement, "
				+ "proposition_fk INTEGER REFERENCES proposition ON DELETE CASCADE, "
				+ "account_fk INTEGER REFERENCES account ON DELETE CASCADE, "
				+ "code TEXT, superscript TEXT, description TEXT, "
				+ "supported BOOLEAN, reason TEXT, num_to_call TEXT, product_breakdown_bookable BOOLEAN, product_breakdown_reason TEXT );");

		// Within one proposition, a product is unique by its description and code together.
		mDb.execSQL("CREATE UNIQUE INDEX product_unique_idx ON product (proposition_fk, description, code);");

		mDb.execSQL("CREATE TABLE appliance( _id integer primary key autoincrement, "
				+ "product_fk INTEGER REFERENCES product ON DELETE CASCADE, "
				+ "appliance_id TEXT, description TEXT, "
				+ "bus_sector INTEGER, is_inspectable TEXT);");
		mDb.execSQL("CREATE UNIQUE INDEX appliance_unique_idx ON appliance (product_fk, appliance_id);");

		// end_time is declared STRING and priority is declared BIT. SQLite gives both NUMERIC
		// affinity, so text that reads as a number is stored as a number in them, and priority
		// defaults to 0.
		mDb.execSQL("CREATE TABLE open_appointment( _id integer primary key autoincrement, "
				+ "account_fk INTEGER REFERENCES account ON DELETE CASCADE, "
				+ "work_request TEXT, status TEXT, status_msg TEXT, appt_title TEXT, slot_date TEXT, "
				+ "slot_date_millis INTEGER, slot_type TEXT, start_time TEXT, end_time STRING, "
				+ "viewable BOOLEAN, cancellable BOOLEAN, rechedulable BOOLEAN, timestamp INTEGER, priority BIT default 0, contact_num TEXT );");
		// One appointment row per work request. calendar_events, added in a later step, is keyed
		// on the same value.
		mDb.execSQL("CREATE UNIQUE INDEX open_appt_unique_index ON open_appointment (work_request);");

		mDb.execSQL("CREATE TABLE appliance_fault( _id integer primary key autoincrement, "
				+ "appliance_fk INTEGER REFERENCES appliance ON DELETE CASCADE, "
				+ "product_fk INTEGER REFERENCES product ON DELETE CASCADE, "
				+ "fault_code TEXT, short_desc TEXT, long_desc TEXT );");
		mDb.execSQL("CREATE UNIQUE INDEX appliance_fault_unique_index ON appliance_fault (appliance_fk, fault_code);");

		// Booked faults belong to an appointment and are deleted with it only when cascades are
		// enforced.
		mDb.execSQL("CREATE TABLE booked_fault( _id integer primary key autoincrement, "
				+ "open_appt_fk INTEGER REFERENCES open_appointment ON DELETE CASCADE, "
				+ "appliance_id TEXT, fault_code TEXT, long_desc TEXT, timestamp INTEGER );");
		mDb.execSQL("CREATE UNIQUE INDEX booked_fault_unique_index ON booked_fault (open_appt_fk, appliance_id, fault_code);");

		// Columns declared DOUBLE get REAL affinity, while BOOLEAN and BIT columns get NUMERIC
		// affinity. timestamp here is TEXT, unlike the INTEGER timestamp used in most other
		// tables.
		mDb.execSQL("CREATE TABLE account( _id integer primary key autoincrement, email TEXT, "
				+ "ucrn TEXT, title TEXT, first_name TEXT, last_name TEXT, account_num TEXT, type TEXT, "
				+ "status TEXT, account_code INTEGER, status_message TEXT, "
				+ "cur_balance DOUBLE, last_bill_amount DOUBLE, "
				+ "last_bill_date INTEGER, last_payment_amount DOUBLE, last_payment_date INTEGER, "
				+ "payment_option TEXT, status_code TEXT,error_flag BOOLEAN, error_reason TEXT, loading_flag BOOLEAN, "
				+ "hist_error_flag BOOLEAN, hist_loading BOOLEAN, hist_error_reason TEXT, "
				+ "hist_status INTEGER, hist_msg TEXT, reportType TEXT, timestamp TEXT, recommended_payment_amount BIT default 0, esmart_bill_msg TEXT, energy_extra_in_dd BOOLEAN, "
				+ "customer_account_message_text TEXT " + ");");
		// account_num is the natural key: there is one local account row per account number.
		mDb.execSQL("CREATE UNIQUE INDEX account_unique_index ON account (account_num);");

		mDb.execSQL("CREATE TABLE business_account( _id integer primary key autoincrement, "
				+ "account_fk INTEGER REFERENCES account ON DELETE CASCADE, phone_num TEXT, business_name TEXT,"
				+ "site_number TEXT, meter_id TEXT, meter_point_reference TEXT, supply_number TEXT, "
				+ "reading_type_day BOOLEAN, reading_type_evening BOOLEAN, reading_type_night BOOLEAN, timestamp INTEGER );");
		// At most one business row per account, so business_account_view returns at most one row
		// per account.
		mDb.execSQL("CREATE UNIQUE INDEX business_account_unique_index ON business_account (account_fk);");

		mDb.execSQL("CREATE TABLE emergency_contact( _id integer primary key autoincrement, "
				+ "title TEXT, caption TEXT, number1 TEXT, image_name TEXT, contact_drill_down_level INTEGER, contact_ref_id INTEGER, timestamp INTEGER );");

		// The two foreign keys together form the unique key, so an account can have one details
		// row for each contract account.
		mDb.execSQL("CREATE TABLE property_details( _id INTEGER primary key autoincrement, "
				+ "account_fk INTEGER REFERENCES account ON DELETE CASCADE, "
				+ "property_type INTEGER, num_of_beds INTEGER, num_of_occupants INTEGER, age_of_property INTEGER, "
				+ "contract_acc_fk INTEGER REFERENCES contract_account ON DELETE CASCADE,  timestamp INTEGER );");
		mDb.execSQL("CREATE UNIQUE INDEX property_details_unique_index ON property_details (account_fk, contract_acc_fk);");

		mDb.execSQL("CREATE TABLE contact_details( _id integer primary key autoincrement, "
				+ "account_fk INTEGER REFERENCES account ON DELETE CASCADE, "
				+ "cust_care_num TEXT,home_num TEXT,mobile_num TEXT,timestamp INTEGER );");

		// One contact row per account.
		mDb.execSQL("CREATE UNIQUE INDEX contact_details_unique_idx ON contact_details (account_fk);");

		mDb.execSQL("CREATE TABLE comparison_data( _id integer primary key autoincrement, "
				+ "contract_acc_fk TEXT REFERENCES contract_account ON DELETE CASCADE,"
				+ "status TEXT, " + "msg TEXT, " + "av_kwh REAL, "
				+ "av_co2 REAL, " + "av_cost REAL, " + "max_kwh REAL, "
				+ "max_co2 REAL, " + "max_cost REAL, " + "min_kwh REAL, "
				+ "min_co2 REAL, " + "min_cost REAL, " + "your_kwh REAL, "
				+ "your_co2 REAL, " + "your_cost REAL, " + "your_level TEXT,"
				+ "timestamp INTEGER );");

		// One comparison row per contract account.
		mDb.execSQL("CREATE UNIQUE INDEX comparison_data_unique_index ON comparison_data (contract_acc_fk);");

		// Used for a 'join' type operation when account with supply address and
		// contract account required
		mDb.execSQL("CREATE VIEW customer_account_view as "
				+ " select * from account,supply_address,contract_account where account._id = supply_address.account_fk and account._id = contract_account.account_fk;");

		// Same join shape as the view above, with proposition in place of contract_account, so an
		// account with several propositions appears once for each.
		mDb.execSQL("CREATE VIEW service_account_view as "
				+ " select * from account,supply_address,proposition where account._id = supply_address.account_fk and account._id = proposition.account_fk;");

		// Unlike the two views above, this one lists aliased columns, so every output name is
		// distinct and timestamp comes from business_account.
		mDb.execSQL("CREATE VIEW business_account_view as "
				+ " select bacc.account_fk as account_fk, acc.account_num as account_num, acc.title as title, "
				+ "acc.first_name as first_name, acc.last_name as last_name, acc.email as email, acc.type as type, "
				+ "bacc.phone_num as phone_num, bacc.business_name as business_name, "
				+ "bacc.site_number as site_number, bacc.meter_id as meter_id, "
				+ "bacc.meter_point_reference as meter_point_reference, "
				+ "bacc.supply_number as supply_number, "
				+ "bacc.reading_type_day as reading_type_day, "
				+ "bacc.reading_type_evening as reading_type_evening, "
				+ "bacc.reading_type_night as reading_type_night, "
				+ "bacc.timestamp as timestamp "
				+ "from account acc,business_account bacc where acc._id = bacc.account_fk;");

		mDb.execSQL("CREATE TABLE priority_question( _id integer primary key autoincrement, "
				+ "question TEXT, sequence INTEGER, business_sector INTEGER, timestamp INTEGER );");

		// id_fk has no REFERENCES clause, so no cascade ever removes service_status rows.
		mDb.execSQL("CREATE TABLE service_status( _id INTEGER primary key autoincrement, "
				+ "service_enum INTEGER, name TEXT, status INTEGER, message TEXT, "
				+ "id_fk INTEGER, "
				+ "last_request INTEGER, "
				+ "last_successful_request INTEGER"
				+ ")");

		mDb.execSQL("CREATE TABLE content( _id INTEGER primary key autoincrement, "
				+ "key_enum INTEGER, " + "source TEXT" + ")");

		// The unique index on account_fk keeps one bill per account. The three bill child tables
		// below belong to this row and go with it only when cascades are enforced.
		mDb.execSQL("CREATE TABLE bill_details( _id INTEGER primary key autoincrement, "
				+ "account_fk INTEGER REFERENCES account ON DELETE CASCADE, "
				+ "date_of_bill TEXT, "
				+ "due_amt REAL, "
				+ "stmp_period TEXT, "
				+ "prev_balance REAL, "
				+ "start_balance REAL, "
				+ "prev_paid_amt REAL, "
				+ "gas_cost REAL, "
				+ "elec_cost REAL, "
				+ "discount_amt REAL, "
				+ "sub_total REAL, "
				+ "dd_text TEXT, "
				+ "vat_rate TEXT, "
				+ "vat_amount REAL, "
				+ "new_balance REAL, "
				+ "adjustment_amt REAL, "
				+ "adjustment_stat TEXT )");

		mDb.execSQL("CREATE UNIQUE INDEX bill_details_index ON bill_details(account_fk)");

		// bill_discount, bill_meter_read and bill_adjustment have no unique index, so repeated
		// inserts add duplicate child rows.
		mDb.execSQL("CREATE TABLE bill_discount( _id INTEGER primary key autoincrement, "
				+ "bill_details_fk INTEGER REFERENCES bill_details ON DELETE CASCADE, "
				+ "type TEXT, " + "value TEXT" + ")");

		mDb.execSQL("CREATE TABLE bill_meter_read( _id INTEGER primary key autoincrement, "
				+ "bill_details_fk INTEGER REFERENCES bill_details ON DELETE CASCADE, "
				+ "energy_type TEXT, "
				+ "date TEXT, "
				+ "date_long INTEGER, "
				+ "reading TEXT, " + "read_type TEXT, " + "register TEXT" + " )");

		mDb.execSQL("CREATE TABLE bill_adjustment( _id INTEGER primary key autoincrement, "
				+ "bill_details_fk INTEGER REFERENCES bill_details ON DELETE CASCADE, "
				+ "code TEXT, " + "date TEXT, " + "amt_str TEXT, "
				+ "suffix TEXT" + " )");

		// No unique index, so an account may hold several landlord rows.
		mDb.execSQL("CREATE TABLE landlord_details( _id INTEGER primary key autoincrement, "
				+ "account_fk INTEGER REFERENCES account ON DELETE CASCADE, "
				+ "cust_svc_no TEXT, cp12_exp INTEGER )");

		// Table for nectar account details.
		mDb.execSQL("CREATE TABLE nectar_account_summary( _id integer primary key autoincrement, "
				+ "ucrn TEXT, loyalty_membership_id TEXT, nectar_card_number TEXT, loyalty_status TEXT, total_nectar_points_earned DOUBLE, "
				+ "nectar_points_balance DOUBLE, date_balance_received TEXT, nectar_step"
				+ " TEXT, status_error_text TEXT, status_code TEXT);");

		// Table for nectar transaction details
		mDb.execSQL("CREATE TABLE nectar_transaction_history( _id integer primary key autoincrement, "
				+ "transaction_id_fk TEXT, ucrn_fk TEXT, transaction_points DOUBLE, transaction_date TEXT, "
				+ "transaction_description TEXT, transaction_additional_description TEXT, idx INTEGER, timestamp INTEGER, "
				+ "transaction_type_code TEXT," + " transaction_point_id TEXT, transaction_status TEXT);");

		// The loyalty tables link by text ucrn columns that have no REFERENCES clause, so deleting
		// an account leaves their rows in place.
		mDb.execSQL("CREATE TABLE nectar_transaction_status( _id integer primary key autoincrement, "
				+ "ucrn_fk TEXT, nectar_step TEXT, status_error_text TEXT, status_code TEXT, timestamp INTEGER);");

		// account_fk is declared TEXT but still references account's integer primary key. There is
		// no unique index, so one account may have several rows.
		mDb.execSQL("CREATE TABLE smart_prepay_account_details( _id integer primary key autoincrement, account_fk TEXT REFERENCES account ON DELETE CASCADE,"
				+ "smart_card_number TEXT, "
				+ "timestamp_balance_time TEXT, "
				+ "timestamp_balance_date TEXT, "
				+ "timestamp_balance_amount REAL, "
				+ "timestamp_status_code INTEGER, "
				+ "timestamp_error_text TEXT, "
				+ "lasttopup_balance_time TEXT, "
				+ "lasttopup_balance_date TEXT, "
				+ "lasttopup_balance_amount REAL, "
				+ "lasttopup_balance_status_code INTEGER, "
				+ "lasttopup_balance_error_text TEXT, "
				+ "prepay_status_code TEXT"
				+ ", matrix_definition TEXT, "
				+ "account_sub_type TEXT"
				+ ", scn_error_text TEXT );");

		// Stands alone, with no foreign key and no unique index.
		mDb.execSQL("CREATE TABLE home_page_matrix( _id integer primary key autoincrement, "
				+ "tile_name TEXT, tile_position TEXT, activityFQN TEXT, disabled_icon TEXT, enabled_icon TEXT, must_be_logged_in TEXT, "
				+ "previewFQN TEXT, visible TEXT, tile_id TEXT );");

		mDb.execSQL("CREATE TABLE prepay_smart_account_top_up_history( _id integer primary key autoincrement, account_fk TEXT REFERENCES account ON DELETE CASCADE,"
				+ "smart_card_number TEXT, vend_date TEXT, vend_time TEXT, vend_amount REAL, "
				+ "vend_channel INTEGER, vend_code TEXT, vend_date_and_time TEXT );");

		mDb.execSQL("CREATE TABLE prepay_personal_preference( _id integer primary key autoincrement, account_fk TEXT REFERENCES account ON DELETE CASCADE,"
				+ "smart_card_number TEXT, "
				+ "email TEXT, "
				+ "mobile_number TEXT, "
				+ "sms_preference BOOLEAN, "
				+ "existing_meter_frequency TEXT, "
				+ "meter_read_frequency_preference BOOLEAN, "
				+ "cp_number TEXT, "
				+ "status_code REAL );");

		// Cached gift recipient data has no key or index, so each insert adds a new row.
		mDb.execSQL("CREATE TABLE gift_scn_cache_details( _id integer primary key autoincrement, "
				+ "sender_ucrn TEXT, "
				+ "smart_card_number TEXT, "
				+ "recipient_fuel_type TEXT, "
				+ "recipient_address TEXT, "
				+ "recipient_address_for_ui TEXT, "
				+ "recipient_email TEXT, "
				+ "recipient_account_number TEXT, "
				+ "recipient_title TEXT, "
				+ "recipient_first_name TEXT, "
				+ "recipient_last_name TEXT, "
				+ "topup_amount REAL );");

		// Linked to an account only through the account text column, which has no REFERENCES
		// clause.
		mDb.execSQL("CREATE TABLE dd_cps_summary_table( _id integer primary key autoincrement, "
				+ "account TEXT, nextPaymentAmount DOUBLE, nextPaymentDate TEXT, previousReassessmentDate TEXT, eventType TEXT, "
				+ "oldInstalmentAmount DOUBLE, newInstalmentAmount DOUBLE, newInstalmentEffectiveDate TEXT, "
				+ "isInstalmentChangeHonoured BOOLEAN, reassessmentType TEXT, recommendedInstalmentAmount DOUBLE, contracts TEXT );");

	}

	/**
	 * Reached only through upgrade's lookup by name. Renaming this method leaves the version step
	 * missing and only logged, and changing its parameters makes invoke throw.
	 */
	private void upgrade1To2(final SQLiteDatabase mDb) {
		mDb.execSQL("CREATE TABLE push_message( _id integer primary key autoincrement, "
				+ "message_content TEXT, time_stamp TEXT, date TEXT, time TEXT, push_type TEXT, "
				+ "message_url TEXT, message_body TEXT, transaction_id TEXT, update_server TEXT );");
	}

	/**
	 * The unique index makes work_request the key, so each work request has at most one stored
	 * event.
	 */
	private void upgrade2To3(final SQLiteDatabase mDb) {
		mDb.execSQL("CREATE TABLE calendar_events( _id integer primary key autoincrement, "
				+ "work_request TEXT, event_id TEXT );");
		mDb.execSQL("CREATE UNIQUE INDEX calendar_events_unique_index ON calendar_events (work_request);");
	}

	/**
	 * Relies on calendar_events from upgrade2To3 and on account from upgrade0To1, so it must run
	 * after both. Running it a second time fails, because homecare_docs and the added columns
	 * would already exist.
	 */
	private void upgrade3To4(final SQLiteDatabase mDb) {
		// HomeCare docs update scripts
		mDb.execSQL("CREATE TABLE homecare_docs( _id integer primary key autoincrement, "
				+ "account_fk TEXT, docid TEXT, date DATE, document_name TEXT, content_type TEXT, "
				+ "corres_desti TEXT, read_status TEXT );");

		// HomeCareService update scripts
		mDb.execSQL("ALTER TABLE account ADD COLUMN eligible_to_book_annual_service_visit BOOLEAN;");
		// ADD COLUMN without a default leaves NULL in these columns for every existing account
		// row.
		mDb.execSQL("ALTER TABLE account ADD COLUMN eligible_to_book_first_service_visit BOOLEAN;");

		// Existing calendar_events rows get a NULL account_fk, and the column has no REFERENCES
		// clause.
		mDb.execSQL("ALTER TABLE calendar_events ADD COLUMN account_fk TEXT;");
	}

	/**
	 * Every statement uses if exists, so this works on a database at any earlier version or one
	 * that is already partly removed. It changes no stored version number, and running upgrade
	 * from 0 afterwards recreates the same schema.
	 */
	public final void removeDatabase(final SQLiteDatabase mDb) {
		// Views are dropped first, before the tables they select from.
		mDb.execSQL("drop view if exists customer_account_view;");
		mDb.execSQL("drop view if exists service_account_view;");
		mDb.execSQL("drop view if exists business_account_view;");
		mDb.execSQL("drop index if exists cosumption_unique_index;");
		mDb.execSQL("drop table if exists consumption;");
		mDb.execSQL("drop table if exists meter_read;");
		mDb.execSQL("drop index if exists payment_history_unique_index;");
		mDb.execSQL("drop table if exists payment_history;");
		mDb.execSQL("drop index if exists contract_account_unique_index;");
		mDb.execSQL("drop table if exists contract_account;");
		mDb.execSQL("drop index if exists properties_unique_index;");
		mDb.execSQL("drop table if exists properties;");
		mDb.execSQL("drop table if exists supply_address;");
		mDb.execSQL("drop index if exists proposition_unique_idx;");
		mDb.execSQL("drop table if exists proposition;");
		mDb.execSQL("drop index if exists product_unique_idx;");
		mDb.execSQL("drop table if exists product;");
		mDb.execSQL("drop index if exists appliance_unique_idx;");
		mDb.execSQL("drop table if exists appliance;");
		mDb.execSQL("drop index if exists open_appt_unique_index;");
		mDb.execSQL("drop table if exists open_appointment;");
		mDb.execSQL("drop index if exists appliance_fault_unique_index;");
		mDb.execSQL("drop table if exists appliance_fault;");
		mDb.execSQL("drop index if exists booked_fault_unique_index;");
		mDb.execSQL("drop table if exists booked_fault;");
		mDb.execSQL("drop table if exists business_account;");
		mDb.execSQL("drop table if exists emergency_contact;");
		mDb.execSQL("drop index if exists calendar_events_unique_index;");
		mDb.execSQL("drop table if exists calendar_events;");
		mDb.execSQL("drop index if exists property_details_unique_index;");
		mDb.execSQL("drop table if exists property_details;");
		mDb.execSQL("drop table if exists contact_details;");
		// Dropping a table in SQLite also drops its indexes. Index drops listed after their table,
		// such as this one, therefore find nothing and are skipped through if exists.
		mDb.execSQL("drop index if exists contact_details_unique_idx;");
		mDb.execSQL("drop table if exists comparison_data;");
		mDb.execSQL("drop index if exists comparison_data_unique_index;");
		// The bill child tables are dropped before bill_details, the table they reference.
		mDb.execSQL("drop table if exists bill_adjustment;");
		mDb.execSQL("drop table if exists bill_meter_read;");
		mDb.execSQL("drop table if exists bill_discount;");
		mDb.execSQL("drop index if exists bill_details_index;");
		mDb.execSQL("drop table if exists bill_details;");
		mDb.execSQL("drop table if exists landlord_details;");
		mDb.execSQL("drop index if exists account_unique_index;");
		mDb.execSQL("drop table if exists account;");
		mDb.execSQL("drop table if exists nectar_account_summary;");
		mDb.execSQL("drop table if exists nectar_transaction_history;");
		mDb.execSQL("drop table if exists nectar_transaction_status;");
		mDb.execSQL("drop table if exists smart_prepay_account_details;");
		mDb.execSQL("drop table if exists prepay_smart_account_top_up_history;");
		mDb.execSQL("drop table if exists home_page_matrix;");
		mDb.execSQL("drop table if exists prepay_personal_preference;");
		mDb.execSQL("drop table if exists gift_scn_cache_details;");
		mDb.execSQL("drop table if exists dd_cps_summary_table;");
		// push_message, calendar_events and homecare_docs come from later steps. A database that
		// never reached those versions simply skips their drops.
		mDb.execSQL("drop table if exists push_message;");
		mDb.execSQL("drop table if exists homecare_docs;");
		mDb.execSQL("drop table if exists priority_question;");
		mDb.execSQL("drop table if exists service_status;");
		mDb.execSQL("drop table if exists content;");

	}

}
