/*
 * Displays the chat transcript in a WebView. It loads a transcript page, then hands the page each
 * message as a javascript:addNewItem call that carries a JSON summary and the escaped text. Until
 * the page finishes loading, addMessage only stores messages. onPageFinished then renders
 * everything stored and sets showMessages, and after that each new message is stored and rendered
 * at once. Rendering is posted to the WebView so the script runs on its thread.
 */
package com.ixnotec.chat.components;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnotec.chat.R;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.persistence.Message;
import com.ixnotec.chat.persistence.Messages;
import com.ixnotec.chatui.bubble.BubbleType;

import org.json.JSONException;
import org.json.JSONObject;

public class TranscriptFragment extends MessagesFragment {
    public static final String TAG = "k";
    private WebView webView;

    /**
     * The arguments key "message" has to match the key used wherever these arguments are read
     * back.
     */
    public static TranscriptFragment newInstance(Messages messages) {
        TranscriptFragment transcriptFragment = new TranscriptFragment();
        Bundle args = new Bundle();
        args.putParcelable("message", messages);
        transcriptFragment.setArguments(args);
        return transcriptFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only Activities are checked, and one lacking MessageClickListener fails here at attach
        // time; other contexts leave the listener unchanged.
        if (context instanceof Activity) {
            try {
                messageClickListener = (MessageClickListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement OnHeadlineSelectedListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transcript, container, false);
        webView = (WebView) view.findViewById(R.id.transcript_web_view);

        // Enabled only from KitKat on and only in debuggable builds; the switch is process-wide,
        // so it covers every WebView in the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (inflater.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }


        // A transcript URL set on NuanMessaging wins over the page bundled in the app's assets.
        String url = NuanMessaging.getInstance().getTranscriptUrl() != null ? NuanMessaging.getInstance().getTranscriptUrl() :
                "file:///android_asset/" + "nuance" + "/index.html";

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new TranscriptInterface(), "TranscriptInterface");
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            // Replays every message stored so far, including any added while loading, before
            // addMessage begins rendering directly.
            @Override
            public void onPageFinished(WebView view, String url) {
                for (Message message : messages.getMessages()) {
                    renderMessage(message);
                }
                showMessages = true;
            }
        });

        // loadUrl returns before loading ends and onPageFinished arrives later on the main thread,
        // so clearing the flag after this call still happens before the replay.
        webView.loadUrl(url);
        // Until the page has loaded, addMessage only stores new messages.
        showMessages = false;
        return view;
    }

    private void renderMessage(final Message message) {

        webView.post(new Runnable() {
            @Override
            public void run() {
                String body = null;
                if (message.getText() != null) {
                    // single quotes are swapped for a marker so the text fits in the JS string literal
                    body = message.getText().replace("'", "~~%%~~");
                }
                StringBuilder js = new StringBuilder();
                // Both arguments sit inside single-quoted JS literals, hence the escaping. The
                // text "it's" reaches the page as 'it~~%%~~s', and a message with no text sends
                // only the JSON argument.
                js.append("javascript:addNewItem('").append(escapeJsString(toJson(message))).append("'");
                if (body != null) {
                    js.append(",'").append(escapeJsString(body)).append("'");
                }
                js.append(")");
                webView.loadUrl(js.toString());
            }
        });
    }

    @Override
    public void addMessage(Message message) {
        if (this.showMessages) {
            BubbleType bubbleType = null;
            if (messages.hasMessages()) {
                bubbleType = messages.get(messages.size() - 1).getBubbleType();
            }

            // An empty list yields null and an append. A list ending in TYPING_MESSAGE or
            // SYSTEM_MESSAGE gets its last slot overwritten, so a typing bubble followed by a
            // reply leaves only the reply.
            if (bubbleType == null || (bubbleType != BubbleType.SYSTEM_MESSAGE && bubbleType != BubbleType.TYPING_MESSAGE)) {
                messages.add(message);
            } else {
                messages.set(messages.size() - 1, message);
            }
            renderMessage(message);
        } else {
            messages.add(message);
        }

    }


    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                // U+2028 and U+2029 end a line inside string literals in older JavaScript engines,
                // so they are escaped.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                default:
                    // Other control characters below 0x20 become four-hex-digit unicode escapes;
                    // for example, backspace (0x08) gets the digits 0008.
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    private static String toJson(Message message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", message.getBubbleType().getValue());
            // getTimeStamp stamps the current time when none was set, so rendering fixes the
            // message's timestamp.
            jsonObject.put("timeStamp", message.getTimeStamp());
            // org.json removes a key whose value is null, so a message without a link has no url
            // field.
            jsonObject.put("url", message.getUrl());
            jsonObject.put("isAuto", message.getAuto());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject.toString();
    }

    private final class TranscriptInterface {
    }

}
