/*
 * Image load holder passed to RichMessagesAdapter for link previews, holding a reference to the
 * owning MessagesFragment.
 */
package com.ixnotec.chat.components;

import com.ixnotec.chatui.linkpreview.ImageLoadHolder;

final class ClickLinkHandler extends ImageLoadHolder {
    final MessagesFragment messagesFragment;

    ClickLinkHandler(MessagesFragment messagesFragment) {
        this.messagesFragment = messagesFragment;
    }
}
