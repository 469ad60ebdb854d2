/*
 * Builds the form parameters for a chat line message sent when an automation link is followed. The
 * parent class fills its parameters first, then the message text is chosen from the link's
 * attributes.
 */
package com.ixnotec.chat;

import com.ixnotec.chat.constants.MessageTypes;
import com.ixnotec.chat.span.ElementAttributes;

import java.util.Map;

public final class AutomationChatRequest extends ChatLineMessage {
	private ElementAttributes span;

	public AutomationChatRequest(ElementAttributes span) {
		super();
		this.span = span;
		this.messageType = MessageTypes.TYPE_AUTOMATION_CHAT.type;

	}

	@Override
	protected final void fillFormParams(Map<String, String> params) {
		super.fillFormParams(params);

		final ElementAttributes a = span;
		int chatEscape = 0;
		String vtJump = a.getAttribute("data-vtz-jump");
		String vtLinkType = a
				.getAttribute("data-vtz-link-type");
		String vtBrowse = a
				.getAttribute("data-vtz-browse");
		// Web links send their browse target as "##Url#" text, and chatEscape marks this case so
		// that return.receipt is set to "0" below.
		if (vtLinkType != null && vtLinkType.equalsIgnoreCase("Web")
				&& vtBrowse != null) {
			messageText = "##Url#" + vtBrowse;
			chatEscape = 1;
			// Caps the text at 100 characters: a 120-character browse value gives 126 characters,
			// and only the first 100 are kept.
			if (messageText.length() > 100) {
				messageText = messageText.substring(0, 100);
			}

		} else if (vtLinkType != null && vtLinkType.equalsIgnoreCase("Dialog")
				&& vtJump != null) {

			messageText = a.getText();

		} else {
			messageText = null;
			chatEscape = 0;
		}
		if (vtJump != null) {
			params.put("vtz-jump", vtJump);
		}
		if (vtBrowse != null) {
			params.put("vtz-browse", vtBrowse);
		}
		if (chatEscape == 1) {
			params.put("return.receipt", "0");
		}
		params.put("messageText", messageText);
	}
}
