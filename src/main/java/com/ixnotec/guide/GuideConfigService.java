/*
 * Fetches an automaton configuration from the tag server and parses its JSON on a background
 * AsyncTask. The parse writes name, id, type and initial state into a fresh AutomatonInfo,
 * constants into the control store, node entries into the node store and transitions into the
 * transition store. The outcome reaches the caller's callbacks, which are held only weakly, as a
 * BaseResponse with status 200 or 500. While a parse runs, the parsing flag makes getGuideConfigs
 * drop new requests.
 */
package com.ixnotec.guide;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.request.GetRequest;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.guide.event.ChatEvent;
import com.ixnotec.guide.event.EngageEvent;
import com.ixnotec.guide.store.ControlStore;
import com.ixnotec.guide.store.StoreFactory;
import com.ixnotec.guide.store.request.Batch;
import com.ixnotec.guide.store.request.Response;
import com.ixnotec.guide.store.request.Wrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

class GuideConfigService extends GetRequest {
    private static final String TAG = "c";
    /**
     * True from the start to the end of parseStream on the background thread; getGuideConfigs
     * checks it before requesting.
     */
    private boolean parsing = false;
    /**
     * Replaced by a new object each time a GuideParserTask is built, so it holds only the latest
     * response's values, and only partly filled while that parse runs.
     */
    private AutomatonInfo automaton;

    public final void getGuideConfigs(final String initState, final ResponseCallback<BaseResponse> successListener, final ErrorCallback errorListener) {
        Log.d(TAG, "Coming into getGuideConfigs");
        String tagURL = NuanMessaging.getInstance().getTagServerUrl().toString();
        // A call made during a parse returns without a request, and neither callback is ever
        // called for it.
        if (parsing)
            return; // don't request until parsing has completed.

        if (tagURL != null) {
            Log.d(TAG, "tagURL = " + tagURL);
            // For an initState of A1 this gives the base URL followed by
            // /tagserver/v1/getNativeAutomaton?automatonID=A1, with Uri.Builder encoding the
            // value.
            Uri.Builder builder = Uri.parse(tagURL + "/tagserver/v1/getNativeAutomaton").buildUpon();
            builder.appendQueryParameter("automatonID", initState);
            Log.d(TAG, "url: " + builder.toString());
            StringRequest request = new StringRequest(Request.Method.GET, builder.toString(), new com.android.volley.Response.Listener() {
                @Override
                public final void onResponse(Object response) {
                    String resp = (String) response;
                    Log.d(TAG, "Coming into onResponse");
                    // A null or empty body starts no parse, so neither callback fires.
                    if (resp != null && !resp.isEmpty()) {
                        GuideParserTask parseTask = new GuideParserTask(successListener, errorListener);
                        // The parser decodes these bytes as UTF-8, and the platform default
                        // charset on Android is UTF-8, so the text comes back unchanged.
                        parseTask.execute(new ByteArrayInputStream(resp.getBytes(Charset.defaultCharset())));
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public final void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "Coming into errorListener");
                    // Every network or HTTP failure is reported as status 500, the same code a
                    // parse failure gives.
                    BaseResponse failResponse = new BaseResponse();

                    failResponse.setStatusCode(500);
                    if (errorListener != null) {
                        errorListener.onError(failResponse);
                    }
                }
            });

            NuanMessaging.getInstance().getRequestQueue().add(request);
        }
    }

    /**
     * The whole URL, query parameter included, is built in getGuideConfigs, so nothing is added
     * here.
     */
    @Override
    protected final void addQueryParams(Uri.Builder urlBuilder) {

    }

    public final AutomatonInfo getAutomaton() {
        return automaton;
    }

    /**
     * An inner class so that it writes the outer service's automaton and parsing fields.
     */
    final class GuideParserTask extends AsyncTask<InputStream, Void, Boolean> {
        /**
         * Weak references: if the caller keeps no strong reference to a listener, it can be
         * collected before the parse ends, and then no callback fires.
         */
        WeakReference<ResponseCallback<BaseResponse>> successListener;
        WeakReference<ErrorCallback> errorListener;

        @Override
        protected final Boolean doInBackground(InputStream... ins) {
            // Runs on a background thread; all store writes happen here.
            return parseStream(ins);
        }

        @Override
        protected final void onPostExecute(Boolean aBoolean) {
            // Runs on the main thread once doInBackground has returned.
            Log.d(TAG, "Coming into GuideParserTask.onPostExecute");
            super.onPostExecute(aBoolean);
            BaseResponse response = new BaseResponse();
            if (aBoolean) {
                ResponseCallback<BaseResponse> successListener = this.successListener.get();
                Log.d(TAG, "Coming into GuideParserTask.onPostExecute.OnSuccessListener");
                if (successListener != null) {
                    response.setStatusCode(200);
                    successListener.onResponse(response);
                }
            } else {
                response.setStatusCode(500);
                ErrorCallback errorListener = this.errorListener.get();
                if (errorListener != null) {
                    errorListener.onError(response);
                }
            }
        }

        GuideParserTask(ResponseCallback<BaseResponse> successListener, ErrorCallback errorListener) {
            this.successListener = new WeakReference<>(successListener);
            this.errorListener = new WeakReference<>(errorListener);

            // Replaces the service's automaton as soon as the task is built, before parsing, so
            // the previous values are gone even if this parse fails.
            automaton = new AutomatonInfo();
        }


        private Boolean parseStream(InputStream... ins) {
            Log.d(TAG, "Coming into GuideParserTask.doInBackground");
            parsing = true;
            boolean ok = true;
            // getGuideConfigs passes exactly one stream, but each given stream is parsed into the
            // same automaton and stores.
            for (InputStream in : ins) {
                try {
                    // IO and IllegalStateException errors are logged and make the task report
                    // failure, and the loop moves on to the next stream. Anything already stored
                    // from the failed stream stays in place.
                    JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    // The top level must be a JSON object; anything else throws
                    // IllegalStateException and the parse reports failure.
                    reader.beginObject();

                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        // Keys may come in any order; unknown keys are skipped whole with
                        // skipValue so extra fields do not break parsing.
                        if (name.equals("automaton.name"))
                            automaton.setName(reader.nextString());
                        else if (name.equals("automaton.id"))
                            automaton.setId(reader.nextString());
                        else if (name.equals("automaton.type"))
                            automaton.setType(reader.nextString());
                        else if (name.equals("constants"))
                            parseConstants(reader);
                        else if (name.equals("nodes"))
                            parseNodes(reader);
                        else if (name.equals("initialState"))
                            automaton.setInitialState(reader.nextString());
                        else if (name.equals("transitions"))
                            parseTransitions(reader);
                        else
                            reader.skipValue();
                    }

                    reader.endObject();
                } catch (IOException e) {
                    Log.e("Nuance Guide", e.getMessage());
                    ok = false;
                } catch (IllegalStateException e) {
                    Log.e("Nuance Guide", e.getMessage());
                    ok = false;
                }
            }
            // Cleared only after every stream has been tried, which lets getGuideConfigs request
            // again.
            parsing = false;
            return ok;
        }

        private void parseConstants(JsonReader reader) throws IOException {
            Log.d(TAG, "Coming into GuideParserTask.parseConstants");
            // The store for type CS is used as a ControlStore here.
            ControlStore constStore = (ControlStore) StoreFactory.getStore(StoreFactory.Type.CS);

            // Declared outside the object loop, so each value carries over to the next constant
            // when that constant lacks the key. Type must come before value: for
            // {"name":"n","value":"5","type":"integer"} as the first constant, type is still ""
            // when value is read, so "5" is stored as a String.
            String key = "", type = "";
            Object val = null;

            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String varName = reader.nextName();
                    if (varName.equals("name"))
                        key = reader.nextString();
                    else if (varName.equals("type"))
                        type = reader.nextString();
                    else if (varName.equals("value"))
                        val = (type.equals("boolean")) ? reader.nextBoolean()
                                : ((type.equals("integer")) ? reader.nextInt()
                                : (((type.equals("double")) ? reader.nextDouble() : reader.nextString())));
                    else
                        reader.skipValue();
                }
                // Stored once per object, even when it had no value, in which case the previous
                // constant's value or null is stored.
                constStore.put(key, val);
                reader.endObject();
            }
            reader.endArray();
        }

        private void parseNodes(JsonReader reader) throws IOException {
            Log.d(TAG, "Coming into GuideParserTask.parseNodes");

            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String prop = reader.nextName();
                    // The node store gets the node name and the live reader, positioned just after
                    // the name. Whatever members of this node the store does not read are skipped
                    // by this loop, and endObject needs the reader to be at the node's end.
                    if (prop.equals("node.name")) {
                        StoreFactory.getStore(StoreFactory.Type.NS).put(reader.nextString(), reader);
                    } else
                        reader.skipValue();
                }
                reader.endObject();
            }
            reader.endArray();
        }

        private void parseTransitions(JsonReader reader) throws IOException {
            Log.d(TAG, "Coming into GuideParserTask.parseTransitions");
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();

                // One Wrapper per transition: "name" is kept in code and "from" in message.
                Wrapper transition = new Wrapper();

                while (reader.hasNext()) {
                    String prop = reader.nextName();
                    if (prop.equals("name")) {
                        transition.code = reader.nextString();
                    } else if (prop.equals("from")) {
                        transition.message = reader.nextString();
                    } else if (prop.equals("trigger")) {
                        // The Wrapper goes into the store as soon as the trigger is read, and
                        // members that come after it are still set on that same object.
                        StoreFactory.getStore(StoreFactory.Type.TS).put(reader.nextString(), transition);
                    } else if (prop.equals("to")) {
                        Batch to = new Batch();
                        // A plain string names the target state directly, as in "to":"S2"; an
                        // object carries guards, as in "to":{"guard":[...]}.
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String batchProperty = reader.nextName();
                                if (batchProperty.equals("guard")) {
                                    // A new list is made for each "guard" key, so if the key
                                    // repeats only its last value is kept.
                                    to.setActions(new ArrayList<Response>());
                                    //  Handle array or one object
                                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                        reader.beginArray();
                                        while (reader.hasNext()) {
                                            to.getActions().add(parseGuard(reader));
                                        }
                                        reader.endArray();
                                    } else {
                                        to.getActions().add(parseGuard(reader));
                                    }
                                } else
                                    reader.skipValue();
                            }
                            reader.endObject();
                        } else {
                            to.setId(reader.nextString());
                        }
                        transition.setBatch(to);
                    } else
                        reader.skipValue();
                }
                reader.endObject();
            }
            reader.endArray();
        }

        /**
         * Turns one guard object into a Response: "condition" is kept through setUrl, "onTrue"
         * becomes an Action and "onFalse" a Header.
         */
        private Response parseGuard(JsonReader reader) throws IOException {
            Log.d(TAG, "Coming into GuideParserTask.parseGuard");
            Response response = new Response();
            reader.beginObject();
            while (reader.hasNext()) {
                String prop = reader.nextName();
                if (prop.equals("condition"))
                    response.setUrl(reader.nextString());
                else if (prop.equals("onTrue")) {
                    Response.Action action = response.new Action();
                    // onTrue is either an object that may hold an engage block or a plain string
                    // stored as the action's kind.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();

                        while (reader.hasNext()) {
                            String actionProp = reader.nextName();
                            if (actionProp.equals("engage")) {
                                reader.beginObject();

                                String type = "";

                                EngageEvent event = null; //  initialize once we find the type
                                HashMap<String, String> dataObject = null, dataPass = null;
                                // True only when a checkAgent block is present; the three strings
                                // stay "" unless that block sets them.
                                Boolean checkAgent = false;
                                String busy = "", offline = "", isNotHop = "";

                                while (reader.hasNext()) {
                                    String engageProp = reader.nextName();
                                    if (engageProp.equals("type")) {
                                        type = reader.nextString();
                                        // Only type "chat" makes an event; with any other type, or
                                        // none, the data read below is discarded and the action
                                        // gets a null event.
                                        if (type.equals("chat"))
                                            event = new ChatEvent();
                                    } else if (engageProp.equals("data")) { //  data object
                                        dataObject = new HashMap<>();
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            // Values must be strings or numbers; a nested object
                                            // or array makes nextString throw
                                            // IllegalStateException and fails the whole parse.
                                            dataObject.put(reader.nextName(), reader.nextString());
                                        }
                                        reader.endObject();
                                    } else if (engageProp.equals("datapass")) { //  data pass
                                        dataPass = new HashMap<>();
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            dataPass.put(reader.nextName(), reader.nextString());
                                        }
                                        reader.endObject();
                                    } else if (engageProp.equals("checkAgent")) {
                                        checkAgent = true;
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            String chkAgentProp = reader.nextName();
                                            // The busy value is read only from the key "buzy"; a
                                            // key spelled "busy" is skipped.
                                            if (chkAgentProp.equals("buzy")) {
                                                busy = reader.nextString();
                                            } else if (chkAgentProp.equals("offline")) {
                                                offline = reader.nextString();
                                            } else if (chkAgentProp.equals("isNotHop")) {
                                                isNotHop = reader.nextString();
                                            } else
                                                reader.skipValue();
                                        }
                                        reader.endObject();
                                    } else
                                        reader.skipValue();
                                }
                                // Absent data or datapass blocks leave those maps null on the
                                // event.
                                if (event != null) {
                                    event.setData(dataObject);
                                    event.setDataPass(dataPass);
                                    event.setCheckAgent(checkAgent);
                                    event.setBusy(busy);
                                    event.setOffline(offline);
                                    event.setIsNotHop(isNotHop);
                                }

                                reader.endObject();

                                action.setEvent(event);
                            } else
                                reader.skipValue();
                        }
                        reader.endObject();
                    } else {
                        action.setKind(reader.nextString());
                    }

                    response.setAction(action);

                } else if (prop.equals("onFalse")) {
                    Response.Header batch = response.new Header();
                    // onFalse is either an object whose "error" member is stored as the value, or
                    // a plain string stored as the name.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();

                        while (reader.hasNext()) {
                            String batchProp = reader.nextName();
                            if (batchProp.equals("error"))
                                batch.setValue(reader.nextString());
                            else
                                reader.skipValue();
                        }
                        reader.endObject();
                    } else {
                        batch.setName(reader.nextString());
                    }

                    response.setHeader(batch);
                } else
                    reader.skipValue();
            }
            reader.endObject();
            return response;
        }
    }
}
