/*
 * Part of the backend's replacement (see BackendServer): Nectar summary and transactions, the
 * written queries of Contact us, and the images that the static content names.
 */
package servers.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.backend.BackendServer.Call;

/**
 * Nectar: step 1 answers the membership of the user with the given ucrn (the user's "nectar" seed
 * entry; 6002 when there is none), step 2 the transactions of the membership id. Contact us: a
 * query with its text, name and e-mail is stored and gets a reference number; one that lacks them
 * is refused; received queries are kept in the seed's "contactQueries". Images: any "/static/..." path gets a plain placeholder made here.
 */
final class ContentPaths {

	private final BackendServer backend;
	private ContentPaths(BackendServer backend) {
		this.backend = backend;
	}

	static void register(BackendServer backend) {
		ContentPaths paths = new ContentPaths(backend);
		backend.on("POST", "/mobile/nectar/summary", paths::nectarSummary);
		backend.on("GET", "/mobile/iphone/ContactUs", paths::contactUs);
		backend.on("GET", "/mobile/iphone/BusinessContactUs", paths::contactUs);
		backend.on("GET", "/static/*", paths::image);
	}

	/** The membership that a field names: by ucrn (step 1) or by membership id (step 2), or null. */
	private JSONObject membership(String field, String value) throws Exception {
		JSONArray users = backend.seed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject nectar = users.getJSONObject(i).optJSONObject("nectar");
			String key = "ucrn".equals(field) ? users.getJSONObject(i).optString("ucrn")
					: nectar == null ? null : nectar.optString("LoyaltyMembershipIds");
			if (nectar != null && value != null && value.equals(key)) {
				return nectar;
			}
		}
		return null;
	}

	/** Step 1: the membership's card, balances and status; step 2: its transactions, newest first. */
	private void nectarSummary(Call call) throws Exception {
		JSONObject reply = new JSONObject();
		synchronized (backend) {
			boolean summary = !"2".equals(call.param("step"));
			JSONObject nectar = summary ? membership("ucrn", call.param("ucrn"))
					: membership("id", call.param("loyaltyMembershipIds"));
			reply.put("Step", summary ? 1 : 2);
			if (nectar == null) {
				reply.put("StatusCode", summary ? 6002 : -6000);
				reply.put("ErrorText", summary ? "You have no Nectar membership." : "No such membership.");
			} else if (summary) {
				for (String key : new String[] { "LoyaltyMembershipIds", "LoyaltyStatus", "TotalNectarPoints",
						"NectarPointsBalance", "NectarPointsBalanceReceivedDate", "NectarCardNumber", "StatusCode",
						"ErrorText" }) {
					reply.put(key, nectar.opt(key));
				}
				reply.put("Ucrn", call.param("ucrn"));
			} else {
				reply.put("StatusCode", nectar.optInt("StatusCode") == 6000 ? 6000 : 6003);
				reply.put("TransactionDetails", new JSONArray(nectar.optJSONArray("Transactions").toString()));
			}
		}
		call.json(200, new JSONObject().put("NectarSummary", reply));
	}

	/**
	 * Stores a written query and answers its reference number; refuses (-1) one without query
	 * text, first name, last name or e-mail.
	 */
	private void contactUs(Call call) throws Exception {
		for (String field : new String[] { "queryText", "firstName", "lastName", "email" }) {
			String value = call.param(field);
			if (value == null || value.trim().isEmpty()) {
				call.json(200, BackendServer.mobile("ContactUs", -1, "Please enter your " + field + ".", null));
				return;
			}
		}
		JSONObject query = new JSONObject(call.params).put("path", call.path);
		String reference;
		synchronized (backend) {   // kept in the seed's "contactQueries", in order
			if (!backend.seed.has("contactQueries")) {
				backend.seed.put("contactQueries", new JSONArray());
			}
			JSONArray queries = backend.seed.getJSONArray("contactQueries").put(query);
			reference = String.format("CQ%06d", queries.length());
			query.put("ReferenceNumber", reference);
		}
		call.json(200, BackendServer.mobile("ContactUs", 0, "Thank you, your query has been sent.",
				new JSONObject().put("ReferenceNumber", reference)));
	}

	/** A plain grey placeholder PNG for any image that the content names. */
	private void image(Call call) throws Exception {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		call.send(200, "image/png", png.toByteArray());
	}
}
