package com.ixnotec.preview;

import android.text.Html;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a link preview (title, description, image) out of a web page, and finds links in chat
 * text.
 */
public final class UrlMetaDataLookupManager {

    private static final Pattern LINK = Pattern.compile("https?://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final String url;

    /**
     * @param url the page's address; relative image links are resolved against it
     */
    public UrlMetaDataLookupManager(final String url) {
        this.url = url;
    }

    /**
     * Reads the preview from the page's og: meta tags, falling back to its title and description
     * meta tag.
     *
     * @param html the page
     * @return "title", "desc" and "image" (each may be null), or null when the page has none of them
     */
    public HashMap<String, String> getUrlMetaDataLookUp(final String html) {
        if (html == null) {
            return null;
        }
        String title = null;
        String desc = null;
        String image = null;
        String plainDesc = null;
        Matcher m = META.matcher(html);
        while (m.find()) {
            String tag = m.group();
            String key = attribute(tag, "property");
            if (key == null) {
                key = attribute(tag, "name");
            }
            String content = attribute(tag, "content");
            if (key == null || content == null) {
                continue;
            }
            key = key.toLowerCase();
            if (key.equals("og:title")) {
                title = content;
            } else if (key.equals("og:description")) {
                desc = content;
            } else if (key.equals("og:image")) {
                image = content;
            } else if (key.equals("description")) {
                plainDesc = content;
            }
        }
        if (title == null) {
            Matcher t = TITLE.matcher(html);
            if (t.find()) {
                title = t.group(1).trim();
            }
        }
        if (desc == null) {
            desc = plainDesc;
        }
        if (title == null && desc == null && image == null) {
            return null;
        }
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("title", decode(title));
        result.put("desc", decode(desc));
        result.put("image", resolve(image));
        return result;
    }

    /**
     * @param text chat text
     * @return the first http or https link in text, or null
     */
    public static String getLink(final String text) {
        if (text == null) {
            return null;
        }
        Matcher m = LINK.matcher(text);
        return m.find() ? m.group() : null;
    }

    private static String attribute(final String tag, final String name) {
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')",
                Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static String decode(final String value) {
        return value == null ? null : Html.fromHtml(value).toString();
    }

    private String resolve(final String image) {
        if (image == null || url == null) {
            return image;
        }
        try {
            return new URL(new URL(url), image).toString();
        } catch (MalformedURLException e) {
            return image;
        }
    }
}
