package com.ixnotec.chat.span;

import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;

import org.xml.sax.XMLReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the links of a chat line that carry data-vtz attributes into {@link ElementURLSpan}s.
 * {@link #prepareHtml(String)} rewrites each such link into tags that Html hands to this handler,
 * with its attributes written out inside an inner tag; the handler reads them back, removes them
 * from the text and spans the link's text.
 */
public final class HtmlTagHandler implements Html.TagHandler {

    private static final String LINK = "vtzlink";
    private static final String ATTRS = "vtzattrs";
    private static final Pattern ANCHOR = Pattern.compile(
            "<a\\s([^>]*data-vtz[^>]*)>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private final TextPaint paint;
    private int linkStart = -1;
    private int attrsStart = -1;
    private ElementAttributes pending;

    /**
     * @param paint the paint of the text view that shows the result
     */
    public HtmlTagHandler(final TextPaint paint) {
        this.paint = paint;
    }

    /**
     * Rewrites the data-vtz links of html so that this handler sees them. Other markup is kept.
     *
     * @param html the chat line
     * @return the html to pass to Html.fromHtml with this handler
     */
    public static String prepareHtml(final String html) {
        if (html == null) {
            return "";
        }
        Matcher m = ANCHOR.matcher(html);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String replacement = "<" + LINK + "><" + ATTRS + ">" + Uri.encode(m.group(1)) + "</" + ATTRS + ">"
                    + m.group(2) + "</" + LINK + ">";
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public void handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader) {
        if (ATTRS.equalsIgnoreCase(tag)) {
            if (opening) {
                attrsStart = output.length();
            } else if (attrsStart >= 0) {
                pending = parseAttributes(Uri.decode(output.subSequence(attrsStart, output.length()).toString()));
                output.delete(attrsStart, output.length());
                attrsStart = -1;
            }
        } else if (LINK.equalsIgnoreCase(tag)) {
            if (opening) {
                linkStart = output.length();
            } else if (linkStart >= 0 && pending != null) {
                pending.setText(output.subSequence(linkStart, output.length()).toString());
                output.setSpan(new ElementURLSpan(pending), linkStart, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkStart = -1;
                pending = null;
            }
        }
    }

    private static ElementAttributes parseAttributes(final String attributes) {
        ElementAttributes result = new ElementAttributes();
        Matcher m = ATTRIBUTE.matcher(attributes);
        while (m.find()) {
            // Values are HTML text, so entities such as &amp; are decoded.
            String value = m.group(2) != null ? m.group(2) : m.group(3);
            result.setAttribute(m.group(1), Html.fromHtml(value).toString());
        }
        return result;
    }
}
