/*
 * Turns an HTML-like fragment into a vertical LinearLayout by reading it with an XML pull parser.
 * Open tags are tracked as TagNode objects on tagStack. Start tags, end tags and text, except list
 * markers, are written back as markup into the first StyledTextView in the layout. A link whose
 * parent is li becomes a LinkButton that carries the tag's attributes and the click listener. Once
 * parsing ends, applyTextSpans renders each text child's accumulated markup through Html.fromHtml
 * with a custom tag handler.
 */
package com.ixnotec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnotec.chat.ElementLinkMovementMethod;
import com.ixnotec.chat.R;
import com.ixnotec.chat.span.HtmlTagHandler;
import com.ixnotec.util.TextUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class HtmlViewBuilder {

    /**
     * Open-tag stack. Its bottom is the synthetic root node, and the stack is shared by every
     * buildView call on this instance, so calls on one instance must not overlap.
     */
    private Stack<TagNode> tagStack;

    public HtmlViewBuilder() {
        this.tagStack = new Stack<>();
    }

    /**
     * onClickListener is attached only to link buttons. Returns null when the input cannot be
     * parsed.
     */
    public final View buildView(String html, final View.OnClickListener onClickListener, Context context) {
        // Clears nodes that a previous call left behind when it stopped early.
        this.tagStack.clear();
        // Every & is escaped so bare ampersands do not break XML parsing; the parser turns each
        // &amp; back into &.
        String escapedHtml = html.replaceAll("&", "&amp;");
        // Entities get escaped as well: "&lt;" becomes "&amp;lt;", the parser hands back the text
        // "&lt;", and Html.fromHtml later decodes it to "<".
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns the local name without any prefix.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(escapedHtml));
            int eventType = parser.getEventType();
            // Assigned at START_DOCUMENT, before any tag or text event can use it.
            LinearLayout linearLayout = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // At START_DOCUMENT a synthetic "div" node goes at the bottom of the stack so
                // every real tag has a parent.
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    // API 21 and above take the style through the four-argument constructor; older
                    // versions get it through a themed context.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        linearLayout = new LinearLayout(context, null, 0, R.style.style_text_box);
                    } else {
                        linearLayout = new LinearLayout(new ContextThemeWrapper(context, R.style.style_text_box), null, 0);
                    }
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    TagNode tagNode = new TagNode();
                    tagNode.view = linearLayout;
                    tagNode.tag = "div";
                    this.tagStack.push(tagNode);
                } else if (eventType == XmlPullParser.START_TAG) {
                    handleStartTag(context, parser, linearLayout);
                } else if (eventType == XmlPullParser.END_TAG) {
                    StyledTextView styledTextView;
                    // The closing tag is appended with a leading space, so " <b> hi" becomes " <b>
                    // hi </b>". ul and ol add no text but are still popped, which keeps the stack
                    // matched with handleStartTag's pushes.
                    int childCount = linearLayout.getChildCount();
                    if (!parser.getName().equals("ul") && !parser.getName().equals("ol")) {
                        // Reuses the first StyledTextView, or adds one when the layout has none.
                        if (childCount == 0 || findStyledTextView(linearLayout) == null) {
                            styledTextView = new StyledTextView(context);
                            linearLayout.addView(styledTextView);
                        } else {
                            styledTextView = findStyledTextView(linearLayout);
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(styledTextView.getText());
                        sb.append(" ");
                        sb.append("</");
                        sb.append(parser.getName());
                        sb.append(">");
                        styledTextView.setText(sb.toString());
                    }
                    this.tagStack.pop();
                } else if (eventType == XmlPullParser.TEXT) {
                    StyledTextView styledTextView;
                    // The && short-circuits, so parent is read only for an a node. handleStartTag
                    // gives every such node a parent, while the root, whose parent is null, is
                    // never an a node.
                    TagNode top = this.tagStack.peek();
                    if (top.tag.equals("a") && top.parent.tag.equals("li")) {
                        Object map = top.attributes;
                        Button button = new LinkButton(context);
                        button.setText(parser.getText());
                        // The click listener receives the button and can read the attribute map,
                        // or null when the link had no attributes, from its tag.
                        button.setTag(map);
                        button.setOnClickListener(onClickListener);
                        // Buttons go at the end of the layout. Later text still goes into the
                        // first StyledTextView, so prose after a link button lands in that earlier
                        // view.
                        linearLayout.addView(button);
                    } else {
                        if (linearLayout.getChildCount() != 0 && findStyledTextView(linearLayout) != null) {
                            styledTextView = findStyledTextView(linearLayout);
                        } else {
                            styledTextView = new StyledTextView(context);
                            linearLayout.addView(styledTextView);
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(styledTextView.getText());
                        sb.append(" ");
                        sb.append(parser.getText());
                        styledTextView.setText(sb.toString());
                    }
                }
                eventType = parser.next();
            }
            Log.i("@@@", "End document");
            // Converts the markup gathered in the text children into styled text.
            HtmlViewBuilder.applyTextSpans(linearLayout);
            return linearLayout;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only parse and IO errors produce null; other exceptions propagate.
        return null;
    }

    /**
     * Linear scan that returns the first StyledTextView child, or null.
     */
    private static StyledTextView findStyledTextView(LinearLayout linearLayout) {
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            if (linearLayout.getChildAt(i) instanceof StyledTextView) {
                return (StyledTextView) linearLayout.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * LinkButton is a TextView too, so button labels are also run through Html.fromHtml and get
     * the link movement method.
     */
    private static void applyTextSpans(LinearLayout linearLayout) {
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View childAt = linearLayout.getChildAt(i);
            if (childAt instanceof TextView) {
                TextView textView = (TextView) childAt;
                textView.setMovementMethod(ElementLinkMovementMethod.sharedInstance());
                HtmlTagHandler htmlTagHandler = new HtmlTagHandler(textView.getPaint());
                // The text is prepared, parsed with no image getter and the span tag handler, and
                // then trailing newlines are trimmed.
                textView.setText(TextUtil.trimTrailingNewlines(Html.fromHtml(HtmlTagHandler.prepareHtml(textView.getText().toString()), null, htmlTagHandler)));
            }
        }
    }

    /**
     * Pushes a node for every start tag, with the current top as its parent. Markup is written
     * only for tags other than ul, ol, li, and an a inside li.
     */
    private void handleStartTag(Context context, XmlPullParser xmlPullParser, LinearLayout linearLayout) {
        StyledTextView styledTextView;
        TagNode tagNode = new TagNode();
        int attributeCount = xmlPullParser.getAttributeCount();
        tagNode.tag = xmlPullParser.getName();
        tagNode.parent = this.tagStack.peek();
        Log.i("@@@", "Start tag " + xmlPullParser.getName() + " attribute count " + attributeCount);
        // Attributes are written back with single quotes, so <a href="x"> becomes " <a href='x'>".
        String quote = "'";
        String equalsSign = "=";
        // attributes stays null when the tag has none.
        if (attributeCount > 0) {
            HashMap hashMap = new HashMap();
            for (int i = 0; i < attributeCount; i++) {
                Log.i("@@@", "attribute name " + xmlPullParser.getAttributeName(i) + " attribute value " + xmlPullParser.getAttributeValue(i));
                hashMap.put(xmlPullParser.getAttributeName(i), xmlPullParser.getAttributeValue(i));
            }
            tagNode.attributes = hashMap;
        }
        this.tagStack.push(tagNode);
        if (!xmlPullParser.getName().equals("ul") && !xmlPullParser.getName().equals("ol") && !xmlPullParser.getName().equals("li")) {
            // links inside list items become buttons when their text arrives
            if (xmlPullParser.getName().equals("a") && this.tagStack.peek().parent.tag.equals("li")) {
                return;
            }
            // Same reuse rule as the end-tag and text paths: the first StyledTextView, or a new
            // one.
            if (linearLayout.getChildCount() != 0) {
                if (findStyledTextView(linearLayout) != null) {
                    styledTextView = findStyledTextView(linearLayout);
                } else {
                    styledTextView = new StyledTextView(context);
                    linearLayout.addView(styledTextView);
                }
            } else {
                styledTextView = new StyledTextView(context);
                linearLayout.addView(styledTextView);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(styledTextView.getText());
            sb.append(" ");
            sb.append("<");
            sb.append(xmlPullParser.getName());
            if (xmlPullParser.getAttributeCount() > 0) {
                for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                    StringBuilder logLine = new StringBuilder();
                    logLine.append("attribute name ");
                    logLine.append(xmlPullParser.getAttributeName(i));
                    logLine.append(" attribute value ");
                    logLine.append(xmlPullParser.getAttributeValue(i));
                    Log.i("@@@", logLine.toString());
                    sb.append(" ");
                    sb.append(xmlPullParser.getAttributeName(i));
                    sb.append(equalsSign);
                    sb.append(quote);
                    sb.append(xmlPullParser.getAttributeValue(i));
                    sb.append(quote);
                }
            }
            sb.append(">");
            styledTextView.setText(sb.toString());
        }
    }

    /**
     * Text view with the web_text appearance; it uses the context overload below API 23, where
     * setTextAppearance(int) is unavailable.
     */
    private final class StyledTextView extends AppCompatTextView {
        public StyledTextView(Context context) {
            super(context);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                setTextAppearance(context, R.style.web_text);
            } else {
                setTextAppearance(R.style.web_text);
            }
        }
    }

    /**
     * Button themed, and given its text appearance, from defaultLinkButton.
     */
    private final class LinkButton extends AppCompatButton {
        @SuppressLint("RestrictedApi")
        public LinkButton(Context context) {
            super(new ContextThemeWrapper(context, R.style.defaultLinkButton), null, R.style.defaultLinkButton);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                super.setTextAppearance(context, R.style.defaultLinkButton);
            } else {
                super.setTextAppearance(R.style.defaultLinkButton);
            }
        }
    }

    /**
     * view is set only on the root node, and parent is null only there. attributes holds a HashMap
     * of name to value, or null.
     */
    public static final class TagNode {
        public View view;
        public String tag;
        public Object attributes;
        TagNode parent;
    }
}
