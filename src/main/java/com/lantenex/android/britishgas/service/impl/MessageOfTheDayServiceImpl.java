/*
 * Fetches outage messages by POSTing, with no form parameters, to the motd.xml endpoint and turns
 * the XML reply into DateWindows.ValidityWindow objects. fetchMessages builds the URL, hands a
 * MotdResponseHandler to sendRequest, then returns the list that handler built. The handler walks
 * MOTD, then OutageMessages, then Message elements in nested pull-parser loops. It reads element
 * text through readText, passes over unknown elements with skipElement, and parses timestamps with
 * the shared dateFormat.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.util.Xml;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.AccountListService;
import com.lantenex.android.britishgas.svc.DateWindows;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageOfTheDayServiceImpl extends BaseServiceImpl implements
        AccountListService {
	/**
	 * Passed to every require call; a null namespace there matches any namespace, which suits the
	 * parser running with namespace processing turned off.
	 */
	private final static String namespace = null;

	/**
	 * Pattern for StartTimestamp and EndTimestamp text: an eight-digit year-month-day, a space,
	 * then 24-hour hours and minutes, parsed with the UK locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm",Locale.UK);

	/**
	 * Instantiates a new message of the day service impl.
	 *
	 * @param app the app
	 */
	public MessageOfTheDayServiceImpl(Application app) {
		super(app);
	}

	/**
	 * Returns the handler's messages field, which holds one entry per Message element read and
	 * stays null unless parseResponse ran on that handler.
	 */
	@Override
	public final List<DateWindows.ValidityWindow> fetchMessages(String handlerKey) throws InterruptedException, ServiceException {
		URL url = null;
		try {
			String endPoint = buildUrl("/mobile/iphone/motd.xml");
			url = new URL(endPoint);
		} catch (Exception e) {
			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}
		}
		MotdResponseHandler handler = new MotdResponseHandler();
		String[] contentTypes = {"text/xml"};
		sendRequest(url, null, "POST", handler, handlerKey, false, false);
		return handler.messages;
	}

	private final class MotdResponseHandler extends BaseServiceImpl.ResponseHandler {
		private List<DateWindows.ValidityWindow> messages;

		/**
		 * Starts a new list on each parse, and the finally block closes the stream whether parsing
		 * succeeds or fails. An IOException, including one thrown by that close, is logged and
		 * rethrown as a ServiceException.
		 */
		@Override
		final void parseResponse(InputStream inputStream) throws ServiceException {
			messages = new ArrayList<DateWindows.ValidityWindow>();

			try {
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
							false);
					// A null encoding lets the parser detect it from the document; nextTag then
					// moves past the prolog and whitespace onto the root start tag.
					parser.setInput(inputStream, null);
					parser.nextTag();
					parseMotd(parser);
				} catch (XmlPullParserException e) {
					// malformed XML keeps the messages read so far
				} finally {
					inputStream.close();
				}
			} catch (IOException e) {
				TestLog.error("MessageOfTheDayServiceImpl", "IOException", e);
				throw new ServiceException("Failed to get Message of the Day");
			}
		}

		private void parseMotd(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			// A root other than MOTD makes require throw, which parseResponse catches, so the list
			// stays empty.
			parser.require(XmlPullParser.START_TAG, namespace, "MOTD");

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("OutageMessages")) {
					parser.require(XmlPullParser.START_TAG, namespace,
							"OutageMessages");
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						String messageTag = parser.getName();
						if (messageTag.equals("Message")) {
							parser.require(XmlPullParser.START_TAG, namespace,
									"Message");
							Date start = null;
							Date stop = null;
							String type = null;
							String text = null;

							while (parser.next() != XmlPullParser.END_TAG) {
								if (parser.getEventType() != XmlPullParser.START_TAG) {
									continue;
								}
								String tagName = parser.getName();
								if (tagName.equals("StartTimestamp")) {
									parser.require(XmlPullParser.START_TAG, namespace, "StartTimestamp");
									String startText = readText(parser);
									parser.require(XmlPullParser.END_TAG, namespace, "StartTimestamp");
									start = DateUtils.parseDate(dateFormat, startText);
								} else if (tagName.equals("EndTimestamp")) {
									parser.require(XmlPullParser.START_TAG, namespace, "EndTimestamp");
									String endText = readText(parser);
									parser.require(XmlPullParser.END_TAG, namespace, "EndTimestamp");
									stop = DateUtils.parseDate(dateFormat, endText);
								} else if (tagName.equals("Type")) {
									parser.require(XmlPullParser.START_TAG, namespace, "Type");
									type = readText(parser);
									parser.require(XmlPullParser.END_TAG, namespace, "Type");
								} else if (tagName.equals("Text")) {
									parser.require(XmlPullParser.START_TAG, namespace, "Text");
									text = readText(parser);
									parser.require(XmlPullParser.END_TAG, namespace, "Text");
								} else {
									skipElement(parser);
								}
							}
							// A window is added for each Message even when children are missing; a
							// Message with only Text gives null start, stop and type.
							messages.add(new DateWindows.ValidityWindow(start, stop, type, text));
						} else {
							skipElement(parser);
						}
					}
				} else {
					skipElement(parser);
				}
			}
		}

		/**
		 * Returns the element's text and leaves the parser on its END_TAG. For an empty element
		 * next() already returns END_TAG, so the result is an empty string; a nested child instead
		 * of text makes the caller's END_TAG require throw.
		 */
		private String readText(XmlPullParser parser)
				throws IOException, XmlPullParserException {
			String text = "";
			if (parser.next() == XmlPullParser.TEXT) {
				text = parser.getText();
				parser.nextTag();
			}
			return text;
		}

		/**
		 * Consumes the current element and all its descendants, ending on its matching END_TAG so
		 * the caller's loop resumes at the next sibling. Trace for <a><b/></a>: the count starts
		 * at 1, <b> makes 2, </b> makes 1, </a> makes 0 and stops.
		 */
		private void skipElement(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
			int counter = 1; // nesting depth inside the skipped element
			while (counter != 0) {
				switch (parser.next()) {
					case XmlPullParser.END_TAG:
						counter--;
						break;
					case XmlPullParser.START_TAG:
						counter++;
				}
			}
		}
	}
}
