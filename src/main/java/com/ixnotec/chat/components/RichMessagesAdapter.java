/*
 * RecyclerView adapter that maps each message's BubbleType to a view type and inflates a layout
 * for each type. It binds the message as plain HTML text, as tag-handled HTML, as a view tree
 * built from HTML, or with a link preview. Resource flags read in the constructor pick speech or
 * regular layouts, link previews and sender name prefixes. MessagesFragment supplies the Messages
 * list, the activity and an optional ImageLoadHolder. The holder class created for each type
 * decides which bind path applies: URL types get UrlPreviewViewHolder, and virtual agent HTML
 * layouts get LayoutViewHolder.
 */
package com.ixnotec.chat.components;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnotec.HtmlViewBuilder;
import com.ixnotec.chat.R;
import com.ixnotec.chat.ElementLinkMovementMethod;
import com.ixnotec.chat.persistence.Message;
import com.ixnotec.chat.persistence.Messages;
import com.ixnotec.chat.span.HtmlTagHandler;
import com.ixnotec.chatui.UrlClickMovementMethod;
import com.ixnotec.chatui.bubble.BubbleType;
import com.ixnotec.chatui.bubble.TimeStampTextView;
import com.ixnotec.chatui.linkpreview.ImageLoadHolder;
import com.ixnotec.chatui.linkpreview.LinkPreviewLoader;
import com.ixnotec.util.TextUtil;

/**
 * RecyclerView adapter showing messages as rich text and link previews, for use with {@link MessagesFragment}.
 *
 */

public final class RichMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Messages messages;
    boolean useLinks = false;
    boolean showAvatar;
    boolean richHtml;
    private boolean scrollAtEnd;
    private ImageLoadHolder linkHandler;
    private ElementLinkMovementMethod.ElementClickListener clickListener;
    private FragmentActivity activity;
    private ElementLinkMovementMethod linkMovementHandler;

    public RichMessagesAdapter(Messages messages, FragmentActivity activity, ImageLoadHolder linkHandler) {
        this.messages = messages;
        this.activity = activity;
        this.linkHandler = linkHandler;
        // useLinks mirrors link_preview_enabled, the flag MessagesFragment checks before creating
        // the ClickLinkHandler it passes here, so from that caller linkHandler is non-null
        // whenever useLinks is true.
        this.useLinks = activity.getResources().getBoolean(R.bool.link_preview_enabled);
        this.showAvatar = activity.getResources().getBoolean(R.bool.show_agent_name);
        // richHtml comes from the speech_bubbles flag and selects the speech variant of each
        // layout that has one; it also turns off the name prefix in onBindViewHolder.
        this.richHtml = activity.getResources().getBoolean(R.bool.speech_bubbles);
        linkMovementHandler = ElementLinkMovementMethod.sharedInstance();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        if (viewType == BubbleType.AGENT_MESSAGE.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
        } else if (viewType == BubbleType.VIRTUAL_AGENT_MESSAGE.getValue()) {
            // With virtual_agent_html_layout on, virtual agent messages get a container layout and
            // a LayoutViewHolder, which the auto-message bind path casts to.
            if (activity.getResources().getBoolean(R.bool.virtual_agent_html_layout)) {
                view = LayoutInflater.from(parent.getContext()).inflate(richHtml ? R.layout.item_virtual_agent_speech : R.layout.item_virtual_agent, parent, false);
                return new LayoutViewHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
            }
        } else if (viewType == BubbleType.CUSTOMER_MESSAGE.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(richHtml ? R.layout.item_customer_message_speech : R.layout.item_customer_message, parent, false);
        } else if (viewType == BubbleType.SYSTEM_MESSAGE.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_system_message, parent, false);
        } else if (viewType == BubbleType.TYPING_MESSAGE.getValue()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_typing_message, parent, false);
        } else if (viewType == BubbleType.AGENT_URL_MESSAGE.getValue()) {
            // URL messages always get an UrlPreviewViewHolder, even when previews are off and the
            // plain agent layout is inflated; onBindViewHolder then skips the preview.
            if (useLinks) {
                if (activity.getResources().getBoolean(R.bool.url_preview_alternate)) {
                    view = LayoutInflater.from(parent.getContext()).inflate(richHtml ? R.layout.item_url_preview_alternate_speech : R.layout.item_url_preview_alternate, parent, false);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(richHtml ? R.layout.item_url_preview_speech : R.layout.item_url_preview, parent, false);
                }
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
            }

            return new UrlPreviewViewHolder(view);
        }
        // Agent, customer, system and typing messages, and virtual agent messages without the HTML
        // layout, all share MessageViewHolder.
        return new MessageViewHolder(view);
    }

    private int getLayoutId() {
        if (richHtml) {
            return R.layout.item_agent_message_speech;
        } else {
            return R.layout.item_agent_message;
        }
    }

    /**
     * Plain text is still parsed as HTML and gets the URL movement method, so links in it report
     * through UrlClickMovementMethod's listener.
     */
    private static void applyPlainText(MessageViewHolder holder, String text) {
        holder.textView.setMovementMethod(UrlClickMovementMethod.getInstance());
        holder.textView.setText(Html.fromHtml(text));
    }

    /**
     * Returns the BubbleType's int value, which onCreateViewHolder compares against the same
     * values.
     */
    @Override
    public final int getItemViewType(int position) {
        Message message = messages.getMessages().get(position);
        BubbleType bubbleType = message.getBubbleType();

        return bubbleType.getValue();
    }

    @Override
    public final int getItemCount() {
        return messages.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Every holder created here extends MessageViewHolder, so this cast holds for all view
        // types.
        final MessageViewHolder viewHolder = (MessageViewHolder) holder;
        Message message = messages.getMessages().get(i);
        String text = message.getText();
        // Example: with showAvatar on, richHtml off, extra "Agent" and text "Hi", the text becomes
        // "<b>Agent:</b> Hi", shown bold by Html.fromHtml.
        if (showAvatar && !richHtml && message.getExtra() != null) {
            text = "<b>" + message.getExtra() + ":</b> " + text;
        }
        // The view type decides the URL path, matching the holder type chosen in
        // onCreateViewHolder.
        boolean isUrlType = viewHolder.getItemViewType() == BubbleType.AGENT_URL_MESSAGE.getValue();

        if (isUrlType) {

            if (useLinks) {
                UrlPreviewViewHolder urlHolder = (UrlPreviewViewHolder) viewHolder;

                // A new loader for each bind fills urlHolder's preview views for message.getUrl(),
                // using linkHandler.
                LinkPreviewLoader linkPreviewLoader = new LinkPreviewLoader();

                linkPreviewLoader.showPreview(
                        activity,
                        message.getUrl(),
                        urlHolder,
                        linkHandler
                );
            }
            // The message text is shown with the preview whether or not previews are enabled.
            applyPlainText(viewHolder, text);

        } else if (message.getAuto()) {

            // Auto messages become either a built view tree or tag-handled HTML text, depending on
            // virtual_agent_html_layout.
            if (activity.getResources().getBoolean(R.bool.virtual_agent_html_layout)) {
                LayoutViewHolder layoutHolder = (LayoutViewHolder) viewHolder;
                HtmlViewBuilder viewBuilder = new HtmlViewBuilder();
                View layout = viewBuilder.buildView(text, linkMovementHandler.getTagClickListener(), activity);

                // When buildView returns null the container is left as it is; otherwise the old
                // children are removed before the new tree is added.
                if (layout != null) {
                    layout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.html_message_background));
                    layoutHolder.layout.removeAllViews();
                    layoutHolder.layout.addView(layout);
                }
            } else {
                viewHolder.textView.setMovementMethod(linkMovementHandler);
                HtmlTagHandler tagHandler = new HtmlTagHandler(viewHolder.textView.getPaint());
                // The HTML is prepared, parsed with an HtmlTagHandler that measures against this
                // TextView's paint, and stripped of trailing newlines.
                viewHolder.textView.setText(TextUtil.trimTrailingNewlines(Html.fromHtml(HtmlTagHandler.prepareHtml(text), null, tagHandler)));
            }

        } else if (text != null) {
            // Messages that are neither URL nor auto are shown only when their text is not null.
            applyPlainText(viewHolder, text);
        }

        // Layouts without a time stamp view leave timeStampView null, so the stamp is skipped for
        // them.
        if (viewHolder.timeStampView != null)
            viewHolder.timeStampView.setTimeStamp(message.getTimeStamp());

        scrollAtEnd = false;

        // scrollAtEnd ends up true only when the position just bound is the last in the list.
        if (i == messages.size() - 1) {
            scrollAtEnd = true;
        }
    }

    /**
     * View holder with the message text and time stamp
     */

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public TimeStampTextView timeStampView;

        public MessageViewHolder(View view) {
            super(view);
            this.textView = (TextView) view.findViewById(R.id.message_text);
            this.timeStampView = (TimeStampTextView) view.findViewById(R.id.message_time_stamp);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Class UrlPreviewViewHolder extends MessageViewHolder with link preview views
     */

    public final class UrlPreviewViewHolder extends MessageViewHolder {
        public ImageView imageView;
        public TextView nameView;
        public TextView descriptionView;
        public RelativeLayout container;

        public UrlPreviewViewHolder(View view) {
            super(view);
            this.imageView = (ImageView) view.findViewById(R.id.preview_image);
            this.nameView = (TextView) view.findViewById(R.id.preview_title);
            this.descriptionView = (TextView) view.findViewById(R.id.preview_description);
            this.container = (RelativeLayout) view.findViewById(R.id.preview_container);
        }

        /**
         * Setting GONE rather than INVISIBLE frees the preview's space in the layout.
         */
        public final void hideViews() {
            container.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Class LayoutViewHolder extends MessageViewHolder with a container for built HTML views
     */

    final class LayoutViewHolder extends MessageViewHolder {
        /**
         * The html_container into which onBindViewHolder puts the view built from HTML.
         */
        LinearLayout layout;

        public LayoutViewHolder(View view) {
            super(view);
            this.layout = (LinearLayout) view.findViewById(R.id.html_container);
        }
    }

    /**
     * Stores the listener and installs it on the movement method from sharedInstance, so it
     * receives element clicks from every view that uses that instance.
     */
    public final void setClickListener(ElementLinkMovementMethod.ElementClickListener chatListener) {
        this.clickListener = chatListener;
        linkMovementHandler.setOnElementClickListener(chatListener);
    }
}
