/*
 * Requests the available appointment slots for an account and converts the JSON reply into an
 * AppointmentAvailableSlots object grouped by month and day. getAvailableSlots builds the POST
 * parameters and sends them with an AvailableSlotsParser that remembers the requested fault codes
 * and work request; it then returns whatever the parser stored. While parsing, the parser saves
 * the BookingJourneyControl flag as an app property and throws ServiceException for failure
 * statuses other than BOOKING_INVOLVES_PAYMENT. It also drops slot types 1 to 8 and records the
 * details of a combinable open work request. The dateFormat field is shared by every parse on this
 * instance.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.breakdown.SlotType;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.AppointmentSlotsService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.DateUtils;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAvailableSlotServiceImpl extends BaseServiceImpl implements
		AppointmentSlotsService {

	/**
	 * Builds AppointmentAvailableSlots from a GetAppointmentSlots response and attaches the
	 * requested fault codes and work request.
	 */
	private final class AvailableSlotsParser extends ResponseHandler {
		/**
		 * Stays null until a parse reaches the end of the try block; getSlots returns it.
		 */
		private GetAppointmentSlotsSvc.AppointmentAvailableSlots slots;
		private String faultCodes;
		private String workRequestNumber;

		/**
		 * Captures request values so the parser can stamp them onto the slots and the result.
		 */
		public AvailableSlotsParser(String faultCodes, String workRequestNumber) {
			super();
			this.faultCodes = faultCodes;
			this.workRequestNumber = workRequestNumber;
		}

		@Override
		public final void parseResponse(InputStream response)
				throws ServiceException {
			JSONObject json = readJson(response);
			try {
				GetAppointmentSlotsSvc.AppointmentAvailableSlots newSlots = new GetAppointmentSlotsSvc.AppointmentAvailableSlots();
				// A reply without GetAppointmentSlots still stores an empty newSlots, so the
				// caller gets an empty object rather than null.
				if (json.has("GetAppointmentSlots")) {
					JSONObject slotsJson = json
							.getJSONObject("GetAppointmentSlots");
					if (slotsJson.has("BookingJourneyControl")) {
						// The flag is persisted before the status is checked, so failure replies
						// still update the property.
						boolean bookingJourneyControl = getJsonBoolean(slotsJson,
								"BookingJourneyControl");

						// Persist value as a property
						PropertiesHelper.setBooleanProperty(
								Cursors.Properties.Values.BOOKING_JOURNEY_CONTROL,
								bookingJourneyControl);
					}
					if (slotsJson.has("StatusCode")) {
						GetAppointmentSlotsSvc.GetAppointmentSlotsStatus status = GetAppointmentSlotsSvc.GetAppointmentSlotsStatus
								.fromCode(slotsJson.getString("StatusCode"));
						newSlots.setStatus(status);

						if (status.isFailure()) {
							// getString throws JSONException if Message is missing, and that
							// becomes the generic ServiceException below.
							String message = slotsJson.getString("Message");
							// A booking that involves payment is not treated as an error
							if (newSlots.getStatus() != GetAppointmentSlotsSvc.GetAppointmentSlotsStatus.BOOKING_INVOLVES_PAYMENT) {
								// Throwing here skips the assignment to this.slots, so the slots
								// are not stored on this path. This ServiceException is not a
								// JSONException, so the catch below does not replace it.
								throw new ServiceException(status.getCode(), message);
							}
						}
					}

					if (slotsJson.has("AvailableSlots")) {
						JSONObject availSlotsJson = slotsJson
								.getJSONObject("AvailableSlots");
						if (availSlotsJson.has("Month")) {
							JSONArray months = availSlotsJson
									.getJSONArray("Month");
							int numMonths = months.length();
							for (int i = 0; i < numMonths; i++) {
								JSONObject monthObj = months.getJSONObject(i);
								String month = monthObj.getString("Name");
								if (monthObj.has("Day")) {
									JSONArray days = monthObj
											.getJSONArray("Day");
									int numDays = days.length();
									for (int j = 0; j < numDays; j++) {
										JSONObject dayObj = days
												.getJSONObject(j);
										String dateStr = dayObj
												.getString("Date");
										String dayOfWeek = dayObj
												.getString("DayOfWeek");
										GetAppointmentSlotsSvc.AppointmentDay day = new GetAppointmentSlotsSvc.AppointmentDay();
										// The day is added before its date is parsed, so a day
										// with an unparseable date stays in the month's list with
										// no date, name or slots.
										newSlots.addSlot(day, month); // Adds day to the month's
																// list
										Date date = DateUtils.parseDate(dateFormat,
												dateStr);
										if (date != null) {
											day.setDate(date);
											day.setName(dayOfWeek);
											if (dayObj.has("Slots")) {
												JSONArray timeSlots = dayObj
														.getJSONArray("Slots");
												int numSlots = timeSlots.length();
												for (int k = 0; k < numSlots; k++) {
													JSONObject slotObj = timeSlots
															.getJSONObject(k);
													String type = slotObj
															.getString("SlotType");
													String time = slotObj
															.getString("Time");
													// Slot types 1 to 8 are skipped.
													if (type.equalsIgnoreCase("1") || type.equalsIgnoreCase("2")
															|| type.equalsIgnoreCase("3") || type.equalsIgnoreCase("4")
															|| type.equalsIgnoreCase("5") || type.equalsIgnoreCase("6")
															|| type.equalsIgnoreCase("7") || type.equalsIgnoreCase("8")) {
														continue;
													}

													GetAppointmentSlotsSvc.Slot slot = new GetAppointmentSlotsSvc.Slot();
													// Time is split into start and end
													// around the "-" separator.
													int i1 = time.indexOf("-");
													if (i1 > 0) {
														slot.setStartTime(time.substring(0,i1).trim());
														slot.setEndTime(time.substring(i1 + 1,time.length()).trim());
													} else {
														slot.setStartTime(time);
														slot.setEndTime(time);
													}
													slot.setCode(type);
													// The code keeps the raw type string, while the type
													// field holds the value SlotType.fromString maps it
													// to.
													slot.setType(SlotType.fromString(type));
													// Each slot carries the work request the slots were asked for.
													slot.setWorkRequestNumber(workRequestNumber);
													day.addSlot(slot);
												}
											}
										} else {
											TestLog.warning(
													"GetAvailableSlotServiceImpl",
													"Unable to parse date: "
															+ dateStr);
										}
									}
								}
							}
						}
					}

					if (slotsJson.has("CombineWorkRequestDetails")) {
						// The reply's Message is kept as notes when combine details are present. A
						// missing Slot object throws JSONException and aborts the whole parse.
						newSlots.setNotes(getString(slotsJson, "Message", ""));
						JSONObject combined = slotsJson
								.getJSONObject("CombineWorkRequestDetails");
						newSlots.setCombineWorkRequestNumber(getString(combined,
								"WorkRequestNumber", ""));
						JSONObject slot = combined.getJSONObject("Slot");
						String dateStr = getString(slot,
								"AppointmentDate", null);
						// When there is no AppointmentDate, the combine date is simply left unset;
						// a date that fails to parse is only logged.
						if (dateStr != null) {
							Date date = DateUtils.parseDate(dateFormat, dateStr);
							if (date != null) {
								newSlots.setCombineAppointmentDate(date);
							} else {
								TestLog.warning(
										"GetAvailableSlotServiceImpl",
										"Problem parsing combinable appointment date: "
												+ dateStr);
							}
						}
						newSlots.setCombineDayOfWeek(getString(slot,"DayOfWeek",""));
						newSlots.setCombineSlotType(getString(slot,"SlotType",""));
						newSlots.setCombineStartTime(getString(slot,"StartTime",""));
						newSlots.setCombineEndTime(getString(slot,"EndTime",""));
					}
				}
				// Store slots object
				this.slots = newSlots;
				// Add the requested fault codes to the slots
				if (this.faultCodes != null && this.faultCodes.length() > 0) {
					this.slots.setFaultCodes(this.faultCodes);
				}
			} catch (JSONException wrapped) {
				// JSON errors anywhere in the reply, including missing required keys, are mapped
				// to this fixed message.
				throw new ServiceException(
						"Sorry couldn't retrieve appointment slots at the moment. Please try again later.");
			}
		}

		public final GetAppointmentSlotsSvc.AppointmentAvailableSlots getSlots() {
			return slots;
		}

	}

	/**
	 * A single formatter held by the service instance and used by each parser it creates.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy",
			Locale.UK);

	public GetAvailableSlotServiceImpl(Application context) {
		super(context);
	}

	@Override
	public final GetAppointmentSlotsSvc.AppointmentAvailableSlots getAvailableSlots(
			String accountNumber, String appointmentType, String faultCodes,
			String workRequestNumber, Boolean combineWorkRequest,
			boolean priorityBooking,String messageId)
			throws InterruptedException, ServiceException {
		TestLog.debug(
				"GetAvailableSlotServiceImpl",
				String.format(
						"account: %s  type %s  fault codes: %s  work request: %s  combine: %s",
						accountNumber, appointmentType, faultCodes,
						workRequestNumber, combineWorkRequest));

		// Parameters
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("clientVersion", getClientVersion());
		params.put("channel", getChannel());
		params.put("deviceVersion", Build.DEVICE);
		params.put("iOSVersion", Build.VERSION.RELEASE);
		params.put("responseType", "JSON");
		params.put("accountNumber", accountNumber);
		params.put("appointmentType", appointmentType);
		// Optional parameters are left out when null or empty. combineWorkRequest is sent as
		// "true" or "false" only when it is non-null.
		if (null != faultCodes && faultCodes.length() > 0) {
			params.put("faultCodes", faultCodes);
		}
		if (null != workRequestNumber && workRequestNumber.length() > 0) {
			params.put("workRequestNumber", workRequestNumber);
		}
		if (combineWorkRequest != null) {
			params.put("combineOpenWorkRequest", combineWorkRequest.toString());
		}
		// The priority flag is always sent, as "true" or "false".
		params.put("isPriorityBooking", Boolean.valueOf(priorityBooking)
				.toString());

		
		// Variables
		URL serviceURL = null;
		try {
			String urlString = buildUrl("/mobile/iphone/secure/GetAppointmentSlots");
			serviceURL = new URL(urlString);
		} catch (Exception wrapped) {
			if (BritishGasApplication.isTesting()) {
				wrapped.printStackTrace();
			}
		}

		AvailableSlotsParser parser = new AvailableSlotsParser(faultCodes, workRequestNumber);
		sendRequest(serviceURL, params, "POST", parser,messageId, true, false);

		return parser.getSlots();
	}

}
