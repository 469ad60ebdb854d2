/*
 * Part of the backend's replacement (see BackendServer): engineer booking (free slots, booking,
 * rescheduling and cancelling appointments) and the HomeCare documents.
 */
package servers.backend;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.backend.BackendServer.Call;

/**
 * The booking paths. One engineer's calendar starts the day after today and runs for the seed's
 * "booking"."days" (Sundays off), with the seed's slots each day; a slot is free while no open
 * appointment of any account holds it. The appointments live in each account's
 * "Summary"."OpenAppointment" array, which AccountSummary and OpenAppointments return. An account's
 * "Booking" entry (seed) says whether its annual service is due and lists its documents.
 */
final class BookingPaths {

	private static final int CONFIRM = 0;
	private static final int RESCHEDULE = 1;
	private static final int CANCEL = 2;

	private final BackendServer backend;
	/** The last work request number given out. */
	private long workRequests = 71000000L;

	private BookingPaths(BackendServer backend) {
		this.backend = backend;
	}

	static void register(BackendServer backend) {
		BookingPaths paths = new BookingPaths(backend);
		backend.on("POST", "/mobile/iphone/secure/GetAppointmentSlots", paths::slots);
		backend.on("POST", "/mobile/iphone/secure/ManageAppointment", paths::manage);
		backend.on("POST", "/mobile/api/ServiceDocuments", paths::documents);
		backend.on("POST", "/mobile/api/DownloadServiceDocument", paths::download);
	}

	private static SimpleDateFormat format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.UK);
	}

	/**
	 * The free slots for the account and request. A breakdown whose faults include a chargeable one
	 * involves payment (-3003, slots still given); when the account has a visit booked the repair can
	 * join it (its work request: 3003 while the annual service is due, else -3001); else a due annual
	 * service is offered with the repair (3001); no free slot gives -3004. A reschedule (work request
	 * given) gets the free slots alone.
	 */
	private void slots(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String number = call.param("accountNumber");
		String type = call.param("appointmentType");
		JSONObject reply = new JSONObject().put("BookingJourneyControl", true);
		if (user == null) {
			call.json(200, BackendServer.mobile("GetAppointmentSlots", -1009, "Please log in again.", reply));
			return;
		}
		if (number == null || type == null) {
			call.json(200, BackendServer.mobile("GetAppointmentSlots", -1001, "Some details are missing.", reply));
			return;
		}
		synchronized (backend) {
			JSONObject account = backend.account(number);
			JSONObject booking = account == null ? null : account.optJSONObject("Booking");
			List<JSONObject> faults = new ArrayList<JSONObject>();
			if (!backend.owns(user, number) || booking == null || !faults(account, call.param("faultCodes"), faults)) {
				call.json(200, BackendServer.mobile("GetAppointmentSlots", -1002, "We can't book this visit online.", reply));
				return;
			}
			JSONObject asv = find(account, "ASV", null);
			JSONArray open = account.getJSONObject("Summary").getJSONArray("OpenAppointment");
			boolean fresh = call.param("workRequestNumber") == null;
			boolean chargeable = false;
			for (JSONObject fault : faults) {
				chargeable |= fault.optBoolean("Chargeable");
			}
			int code = 3000;
			String message = "Slots found";
			if ("ASV".equals(type) && asv != null && fresh) {
				code = -3002;
				message = "Your annual service visit is already booked.";
			} else if (chargeable) {
				code = -3003;
				message = "This repair isn't covered by your agreement, so there's a charge for it.";
			} else if ("Breakdown".equals(type) && open.length() > 0 && fresh && call.param("combineOpenWorkRequest") == null) {
				JSONObject held = open.getJSONObject(0);
				code = booking.optBoolean("AnnualServiceDue") ? 3003 : -3001;
				message = "Our engineer can fix this on the visit you have booked.";
				JSONObject slot = held.getJSONObject("Slot");
				reply.put("CombineWorkRequestDetails", new JSONObject().put("WorkRequestNumber", held.getString("WorkRequestNumber"))
						.put("Slot", new JSONObject(slot.toString()).put("DayOfWeek",
								format("EEE").format(format("dd/MM/yyyy").parse(slot.getString("AppointmentDate"))))));
			} else if ("Breakdown".equals(type) && fresh && booking.optBoolean("AnnualServiceDue")) {
				code = 3001;
				message = "Your annual service is due: our engineer can do it on the same visit.";
			}
			JSONArray months = freeSlots();
			if (months.length() == 0 && code > 0) {
				code = -3004;
				message = "Sorry, there are no appointments free. Please call us.";
			}
			reply.put("AvailableSlots", new JSONObject().put("Month", months));
			call.json(200, BackendServer.mobile("GetAppointmentSlots", code, message, reply));
		}
	}

	/** The calendar's free slots by month: [{Name, Day:[{Date, DayOfWeek, Slots:[{SlotType, Time}]}]}]. */
	private JSONArray freeSlots() throws Exception {
		JSONObject calendar = backend.seed.getJSONObject("booking");
		Set<String> taken = taken();
		JSONArray months = new JSONArray();
		JSONObject month = null;
		Calendar day = Calendar.getInstance(Locale.UK);
		for (int i = 0; i < calendar.getInt("days"); i++) {
			day.add(Calendar.DAY_OF_MONTH, 1);
			if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				continue;
			}
			String date = format("dd/MM/yyyy").format(day.getTime());
			JSONArray slots = new JSONArray();
			JSONArray all = calendar.getJSONArray("slots");
			for (int j = 0; j < all.length(); j++) {
				JSONObject slot = all.getJSONObject(j);
				if (!taken.contains(date + " " + slot.getString("SlotType"))) {
					slots.put(new JSONObject().put("SlotType", slot.getString("SlotType"))
							.put("Time", slot.getString("StartTime") + " - " + slot.getString("EndTime")));
				}
			}
			if (slots.length() == 0) {
				continue;
			}
			String name = format("MMMM yyyy").format(day.getTime());
			if (month == null || !month.getString("Name").equals(name)) {
				month = new JSONObject().put("Name", name).put("Day", new JSONArray());
				months.put(month);
			}
			month.getJSONArray("Day").put(new JSONObject().put("Date", date)
					.put("DayOfWeek", format("EEE").format(day.getTime())).put("Slots", slots));
		}
		return months;
	}

	/** "dd/MM/yyyy SlotType" of every open appointment of every account. */
	private Set<String> taken() throws Exception {
		Set<String> taken = new HashSet<String>();
		JSONObject accounts = backend.seed.getJSONObject("accounts");
		for (Iterator<String> it = accounts.keys(); it.hasNext();) {
			JSONArray open = backend.account(it.next()).getJSONObject("Summary").optJSONArray("OpenAppointment");
			for (int i = 0; open != null && i < open.length(); i++) {
				JSONObject slot = open.getJSONObject(i).getJSONObject("Slot");
				taken.add(slot.getString("AppointmentDate") + " " + slot.getString("SlotType"));
			}
		}
		return taken;
	}

	/** Adds the account's faults named in codes (comma-separated) to found; false for an unknown code. */
	private static boolean faults(JSONObject account, String codes, List<JSONObject> found) throws Exception {
		if (codes == null || codes.isEmpty()) {
			return true;
		}
		for (String code : codes.split(",")) {
			JSONObject fault = null;
			JSONArray propositions = account.getJSONObject("Summary").optJSONArray("Proposition");
			for (int p = 0; propositions != null && p < propositions.length(); p++) {
				JSONArray products = propositions.getJSONObject(p).getJSONObject("ProductsCovered").getJSONArray("Products");
				for (int i = 0; i < products.length(); i++) {
					JSONArray appliances = products.getJSONObject(i).optJSONArray("Appliance");
					for (int j = 0; appliances != null && j < appliances.length(); j++) {
						JSONArray list = appliances.getJSONObject(j).getJSONArray("Fault");
						for (int k = 0; k < list.length(); k++) {
							if (list.getJSONObject(k).getString("FaultCode").equals(code.trim())) {
								fault = new JSONObject(list.getJSONObject(k).toString())
										.put("ApplianceID", appliances.getJSONObject(j).getString("ApplianceID"))
										.put("ApplianceDesc", appliances.getJSONObject(j).getString("ApplianceDesc"));
							}
						}
					}
				}
			}
			if (fault == null) {
				return false;
			}
			found.add(fault);
		}
		return true;
	}

	/** The account's open appointment of that type ("ASV" / "Breakdown") or work request number, or null. */
	private static JSONObject find(JSONObject account, String type, String workRequest) throws Exception {
		JSONArray open = account.getJSONObject("Summary").optJSONArray("OpenAppointment");
		for (int i = 0; open != null && i < open.length(); i++) {
			JSONObject appointment = open.getJSONObject(i);
			if (appointment.getString("WorkRequestNumber").equals(workRequest)
					|| appointment.optString("AppointmentType").equals(type)) {
				return appointment;
			}
		}
		return null;
	}

	/**
	 * Confirm takes a free slot and creates an appointment with a new work request number (or, on the
	 * slot of a visit the account has booked, joins that visit), taking in the annual service when it
	 * is due; reschedule moves an appointment to a free slot; cancel removes it.
	 */
	private void manage(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String number = call.param("accountNumber");
		int action = Integer.parseInt(call.params.containsKey("action") ? call.param("action") : "-1");
		JSONObject reply = new JSONObject().put("BookingJourneyControl", true).put("Action", action);
		synchronized (backend) {
			JSONObject account = backend.account(number);
			List<JSONObject> faults = new ArrayList<JSONObject>();
			if (user == null || !backend.owns(user, number) || account.optJSONObject("Booking") == null
					|| !faults(account, call.param("faultCodes"), faults)) {
				call.json(200, BackendServer.mobile("ManageAppointment", -1002, "We can't change this booking online.", reply));
				return;
			}
			JSONObject summary = account.getJSONObject("Summary");
			JSONArray open = summary.getJSONArray("OpenAppointment");
			JSONObject appointment = action == CONFIRM ? null : find(account, null, call.param("workRequestNumber"));
			if (action != CONFIRM && appointment == null) {
				call.json(200, BackendServer.mobile("ManageAppointment", -1002, "We couldn't find that appointment.", reply));
				return;
			}
			if (action == CANCEL) {
				for (int i = 0; i < open.length(); i++) {
					if (open.getJSONObject(i) == appointment) {
						open.remove(i);
					}
				}
				call.json(200, BackendServer.mobile("ManageAppointment", 0, "Your appointment is cancelled.", reply));
				return;
			}
			String date = call.param("apptDate");
			String slotType = call.param("slotType");
			String[] times = call.param("slotTime") == null ? new String[0] : call.param("slotTime").split("-");
			String phone = call.param("contactNumber");
			JSONObject held = null;
			for (int i = 0; action == CONFIRM && i < open.length(); i++) {
				JSONObject slot = open.getJSONObject(i).getJSONObject("Slot");
				if (slot.getString("AppointmentDate").equals(date) && slot.getString("SlotType").equals(slotType)) {
					held = open.getJSONObject(i);
				}
			}
			boolean joins = held != null;
			if (date == null || slotType == null || times.length != 2 || phone == null || phone.isEmpty()
					|| (action == CONFIRM && faults.isEmpty() && !"ASV".equals(call.param("appointmentType")))) {
				call.json(200, BackendServer.mobile("ManageAppointment", -1001, "Some details are missing.", reply));
				return;
			}
			if (!joins && taken().contains(date + " " + slotType)) {
				call.json(200, BackendServer.mobile("ManageAppointment", -3004, "Sorry, that slot has just gone. Please pick another.", reply));
				return;
			}
			if (joins) {
				appointment = held;
			} else if (appointment == null) {
				appointment = new JSONObject().put("WorkRequestNumber", String.valueOf(++workRequests))
						.put("AppointmentType", faults.isEmpty() ? "ASV" : "Breakdown").put("Status", "SCHED")
						.put("StatusMessage", "Your engineer is booked").put("Cancellable", true)
						.put("ReSchedulable", true).put("Viewable", true).put("Product", new JSONArray());
				open.put(appointment);
			}
			JSONObject booking = account.getJSONObject("Booking");
			if (action == CONFIRM) {
				String title = joins ? held.getString("AppointmentTitle")
						: faults.isEmpty() ? "Annual service visit" : faults.get(0).getString("ApplianceDesc") + " breakdown";
				if (!faults.isEmpty() && booking.optBoolean("AnnualServiceDue")) {
					title += " and annual service";
				}
				booking.put("AnnualServiceDue", false);
				appointment.put("AppointmentTitle", title);
			}
			for (JSONObject fault : faults) {
				appointment.getJSONArray("Product").put(new JSONObject().put("Appliance", new JSONObject()
						.put("ApplianceID", fault.getString("ApplianceID")).put("Fault", new JSONArray().put(new JSONObject()
								.put("FaultCode", fault.getString("FaultCode")).put("LongDesc", fault.getString("LongDesc"))))));
			}
			appointment.put("ContactNumber", phone).put("IsPriorityAppointment", "true".equals(call.param("isPriorityBooking")))
					.put("Slot", new JSONObject().put("AppointmentDate", date).put("SlotType", slotType)
							.put("StartTime", times[0].trim()).put("EndTime", times[1].trim()));
			reply.put("AppointmentDetails", new JSONObject(appointment.toString()));
			call.json(200, BackendServer.mobile("ManageAppointment", 0,
					action == CONFIRM ? "Your appointment is booked." : "Your appointment is moved.", reply));
		}
	}

	/** The account's documents (seed "Booking"."Documents"); -7001 for an account that isn't the user's. */
	private void documents(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String number = call.param("singleAccountNumber");
		JSONObject account = backend.account(number);
		if (user == null || !backend.owns(user, number) || account.optJSONObject("Booking") == null) {
			call.json(200, BackendServer.mobile("ServiceDocumentsList", -7001, "Your documents can't be shown right now.", null));
			return;
		}
		JSONArray documents = account.getJSONObject("Booking").optJSONArray("Documents");
		call.json(200, BackendServer.mobile("ServiceDocumentsList", 2600, "Documents found",
				new JSONObject().put("Documents", documents == null ? new JSONArray() : documents)));
	}

	/** One of the account's documents as a one-page PDF naming it; 404 for any other id. */
	private void download(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String number = call.param("singleAccountNumber");
		JSONObject account = backend.account(number);
		JSONArray documents = account == null || account.optJSONObject("Booking") == null ? null
				: account.getJSONObject("Booking").optJSONArray("Documents");
		JSONObject document = null;
		for (int i = 0; user != null && backend.owns(user, number) && documents != null && i < documents.length(); i++) {
			if (documents.getJSONObject(i).getString("DocId").equals(call.param("documentId"))) {
				document = documents.getJSONObject(i);
			}
		}
		if (document == null) {
			call.send(404, "text/plain", "No such document".getBytes("UTF-8"));
			return;
		}
		call.send(200, "application/pdf", pdf(document.getString("DocumentName") + " - account " + number
				+ " - " + document.getString("Date")));
	}

	/** A one-page PDF showing the line of text. */
	static byte[] pdf(String text) throws Exception {
		String stream = "BT /F1 12 Tf 72 720 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		out.write("%PDF-1.4\n".getBytes("ISO-8859-1"));
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format(Locale.UK, "%010d 00000 n \n", out.size()));
			out.write(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes("ISO-8859-1"));
		}
		int start = out.size();
		out.write((xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n").getBytes("ISO-8859-1"));
		return out.toByteArray();
	}
}
