/*
 * Sends a customer profile to a server as one JSON POST. The constructor stores the profile, the
 * target URL and the creation time. send() passes the URL and two callbacks to the inherited
 * sendAuthorized. getBody() builds the payload from the profile plus customer, site, engagement
 * and session IDs read from the NuanMessaging and ProfileManager singletons. getContentType()
 * labels the payload as JSON and fillFormParams() adds nothing, so the body alone carries the
 * data. getBody() dereferences the profile field, which the success listener sets to null, so the
 * body has to be built before that listener runs.
 */
package com.ixnotec.profile;

import android.util.Log;

import com.android.volley.Response;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.request.PostRequest;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.profile.model.Attribute;
import com.ixnotec.profile.model.ConversionAttribute;
import com.ixnotec.profile.model.CustomVariable;
import com.ixnotec.profile.model.CustomerProfile;
import com.ixnotec.profile.model.Product;
import com.ixnotec.profile.model.ProductAttribute;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfileSyncRequest extends PostRequest {
    String url;
    /**
     * Source of every optional field in the body; the success listener in send() replaces it with
     * null.
     */
    CustomerProfile profile;
    /**
     * Set once in the constructor from System.currentTimeMillis(), in epoch milliseconds.
     */
    Long timestamp;

    ProfileSyncRequest(CustomerProfile profile, String url) {
        this.profile = profile;
        this.url = url;
        this.timestamp = System.currentTimeMillis();
    }


    /**
     * Prints the URL to standard output, then hands it to sendAuthorized together with a success
     * listener and an error callback. The success listener ignores the object it receives and sets
     * profile to null; the error callback does nothing.
     */
    final void send() {
        System.out.println(this.url);
        super.sendAuthorized(this.url, new Response.Listener() {
            @Override
            public final void onResponse(Object object) {
                BaseResponse response = new BaseResponse();

                // After this line the request no longer holds a reference to the profile, so any
                // later getBody() call would fail on the profile getters.
                ProfileSyncRequest.this.profile = null;
                if (ProfileSyncRequest.this.profile != null) {
                    response.setStatusCode(200);
                }
            }
        }, new ErrorCallback() {
            @Override
            public final void onError(BaseResponse response) {

            }
        });
    }

    @Override
    protected final void fillFormParams(Map<String, String> formParams) {

    }

    @Override
    protected final String getContentType() {
        // Matches getBody(), which serializes a JSONObject instead of form fields.
        return "application/json";
    }

    /**
     * Builds one JSON object in a fixed order. First come the customer and site IDs. The
     * engagement, business rule, agent group and business unit IDs follow, each only when
     * non-null. Then the session ID, then one array each for custom variables, attributes,
     * products and conversion attributes. Last come the order number and order type when non-null.
     * An array is added only if it ends up with at least one entry, so a null or empty list leaves
     * its key out. The text is encoded with String.getBytes(), which uses the platform default
     * charset.
     */
    @Override
    protected final byte[] getBody() {
        JSONObject finalObject = new JSONObject();
        try {
            finalObject.put("tcCustomerID", NuanMessaging.getInstance().getCustomerId());
            finalObject.put("siteID", NuanMessaging.getInstance().getSiteId());
            if (NuanMessaging.getInstance().getEngagementId() != null) {
                finalObject.put("engagementID", NuanMessaging.getInstance().getEngagementId());
            }
            if (profile.getBusinessRuleId() != null) {
                finalObject.put("businessRuleID", profile.getBusinessRuleId());
            }
            if (profile.getAgentGroupId() != null) {
                finalObject.put("agentGroupID", profile.getAgentGroupId());
            }
            if (profile.getBusinessUnitId() != null) {
                finalObject.put("businessUnitID", profile.getBusinessUnitId());
            }
            finalObject.put("sessionID", ProfileManager.getInstance().getSessionId());

            if (profile.getCustomVariables() != null) {
                JSONArray customVariablesArray = new JSONArray();
                for (CustomVariable variable : profile.getCustomVariables()) {
                    JSONObject customVariableObject = new JSONObject();
                    customVariableObject.put("name", variable.getName());
                    // The object goes into the array before value, action and persistence are
                    // added. The array holds that same object, so the later puts still appear in
                    // the output.
                    customVariablesArray.put(customVariableObject);
                    customVariableObject.put("value", variable.getValue());
                    customVariableObject.put("action", variable.getAction());
                    String per = variable.getPersistence();
                    // Persistence is optional, so a null value leaves the key out of this entry.
                    if (per != null) {
                        customVariableObject.put("persistence", per);
                    }
                }
                if (customVariablesArray.length() > 0) {
                    finalObject.put("customVariables", customVariablesArray);
                }
            }

            if (profile.getAttributes() != null) {
                // The local names are reused from the custom-variable block, but this builds the
                // attributes array. Each entry also carries attributeType and, when present,
                // externalCustomerID.
                JSONArray customVariablesArray = new JSONArray();
                for (Attribute attribute : profile.getAttributes()) {
                    JSONObject customVariableObject = new JSONObject();
                    customVariableObject.put("name", attribute.getName());
                    customVariablesArray.put(customVariableObject);
                    customVariableObject.put("value", attribute.getValue());
                    customVariableObject.put("action", attribute.getAction());
                    customVariableObject.put("attributeType", attribute.getAttributeType());
                    String id = attribute.getExternalCustomerId();
                    if (id != null) {
                        customVariableObject.put("externalCustomerID", id);
                    }
                }
                if (customVariablesArray.length() > 0) {
                    finalObject.put("attributes", customVariablesArray);
                }
            }

            if (profile.getProducts() != null) {
                JSONArray productArray = new JSONArray();
                for (Product product : profile.getProducts()) {
                    JSONObject customVariableObject = new JSONObject();
                    customVariableObject.put("product", product.getName());
                    customVariableObject.put("count", product.getCount());
                    if (product.getType() != null) {
                        customVariableObject.put("type", product.getType());
                    }
                    Double value = product.getValue();
                    if (value != null) {
                        // The value is sent as a string while count is sent as a number; for
                        // example, 19.5 becomes "19.5".
                        customVariableObject.put("value", Double.toString(value));
                    }
                    List<ProductAttribute> attributes = product.getAttributes();
                    JSONArray productAttributeArray = new JSONArray();
                    // Product initializes its attribute list to an empty ArrayList, so a product
                    // without attributes yields an empty array here and no productAttributes key.
                    for (ProductAttribute attribute : attributes) {
                        JSONObject attributeObject = new JSONObject();
                        attributeObject.put("name", attribute.getName());
                        attributeObject.put("value", attribute.getValue());
                        productAttributeArray.put(attributeObject);
                    }
                    if (productAttributeArray.length() > 0) {
                        customVariableObject.put("productAttributes", productAttributeArray);
                    }
                    productArray.put(customVariableObject);
                }
                if (productArray.length() > 0) {
                    finalObject.put("products", productArray);
                }
            }

            if (profile.getConversionAttributes() != null) {
                JSONArray conversionVariablesArray = new JSONArray();
                for (ConversionAttribute attribute : profile.getConversionAttributes()) {
                    JSONObject customVariableObject = new JSONObject();
                    customVariableObject.put("name", attribute.getName());
                    customVariableObject.put("value", attribute.getValue());
                    conversionVariablesArray.put(customVariableObject);
                }
                if (conversionVariablesArray.length() > 0) {
                    finalObject.put("conversionAttributes", conversionVariablesArray);
                }
            }
            String clientOrderNumber = profile.getClientOrderNumber();
            if (clientOrderNumber != null) {
                finalObject.put("clientOrderNumber", clientOrderNumber);
            }
            String orderType = profile.getOrderType();
            if (orderType != null) {
                finalObject.put("orderType", orderType);
            }
        } catch (JSONException e) {
            // The message is logged and the object built up to that point is still serialized
            // below, so a failure partway through produces a partial body.
            Log.e("Nuan Vistor Profile", e.getMessage());
        }
        return finalObject.toString().getBytes();
    }
}
