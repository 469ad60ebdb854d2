package com.ixnotec.chat;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.request.GetRequest;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.chat.response.EngagementResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides an interface to fetch survey URL. This request is made to the Messaging Service API. 
 */
public final class SurveyUrlRequest extends GetRequest {

	public SurveyUrlRequest() {
		super();
	}

	/**
	 * Creates endpoint url, provides necessary parameters and sends request to fetch survey 
	 * url.
	 * 
	 * @param responseCallback
	 *            Response callback, when valid response could be parsed.
	 * @param errorCallback
	 *            Error callback, when request fails or response could not be validated.
	 */
	public final void requestSurvey(final ResponseCallback<EngagementResponse> responseCallback,
			final ErrorCallback errorCallback) {
		
		String endpoint = "/engagementAPI/v1/customer/surveyUrl";
		// The IDs are read each time a request is made, so the query carries the current session
		// values. addQueryParams reads these fields.
		this.siteId = NuanMessaging.getInstance().getSiteId();
		this.customerId = NuanMessaging.getInstance().getCustomerId();
		this.engagementId = NuanMessaging.getInstance().getEngagementId();

		super.sendRequest(endpoint, new Response.Listener<String>() {

			@Override
			public void onResponse(String body) {
				try {
					EngagementResponse response = new EngagementResponse();
					JSONObject json = new JSONObject(body);
					response.setBody(json);
					// Volley calls this listener only for successful responses, so the status is
					// set to 200.
					response.setStatusCode(200);
					// The EngagementResponse fields are reused here. customerId holds the survey
					// URL and engagementId holds the survey launch data.
					response.setCustomerId(json.getString("surveyUrl"));
					response.setEngagementId(json.getString("surveyLaunchData"));
					responseCallback.onResponse(response);
				} catch (JSONException e) {
					Log.e("Nuance MessagingAPI", e.getMessage());
					// A missing key or malformed JSON is reported to the error callback as status
					// 500.
					errorCallback.onError(new BaseResponse().setStatusCode(500));
				}
			}
		}, errorCallback);
	}

	private String siteId;
	private String customerId;
	private String engagementId;

	@Override
	protected final void addQueryParams(Uri.Builder uriBuilder) {
		// output=JSON asks for the JSON body that onResponse parses.
		uriBuilder.appendQueryParameter("siteID", siteId)
				.appendQueryParameter("engagementID", engagementId)
				.appendQueryParameter("customerID", customerId)
				.appendQueryParameter("output", "JSON");
	}

	@Override
	protected final void setTag(StringRequest stringRequest) {
		stringRequest.setTag("SUR_TAG");

	}

}
