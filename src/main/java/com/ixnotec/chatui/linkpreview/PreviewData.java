/*
 * Holds the title, description and image URL scraped for a link, and binds them to a preview view
 * holder, showing only the parts that have content.
 */
package com.ixnotec.chatui.linkpreview;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.ixnotec.chat.R;
import com.ixnotec.chat.components.RichMessagesAdapter;
import com.ixnotec.preview.imageloader.ImageFetcher;
import com.ixnotec.preview.imageloader.ImageWorker;

final class PreviewData {

    private String title, description, imageUrl;

    public final void setTitle(String title) {

        this.title = title;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setImageUrl(String image) {

        this.imageUrl = image;
    }


    /**
     * Starts from hideViews, then shows again only what has content. If all three fields are null
     * or empty, it returns with everything hidden. E.g. title "News", a null description and an
     * empty image show only the container and the name.
     */
    final void bind(final FragmentActivity activity, RichMessagesAdapter.UrlPreviewViewHolder ui,
                    final ImageLoadHolder holder) {

        ui.hideViews();
        boolean showContainer = false;

        if(!TextUtils.isEmpty(title) || !TextUtils.isEmpty(description) || !TextUtils.isEmpty(imageUrl)) {
            showContainer = true;
            ui.container.setVisibility(View.VISIBLE);
        }

        if(!showContainer) {
            return;
        }

        final String titleValue = title;
        // Cleared first, so old text is gone even when the new title is empty.
        ui.nameView.setText("");

        if(!TextUtils.isEmpty(titleValue)) {
            ui.nameView.setVisibility(View.VISIBLE);
            ui.nameView.setText(titleValue);
        }


        final String descriptionValue = description;
        ui.descriptionView.setText("");

        if(!TextUtils.isEmpty(descriptionValue)) {
            ui.descriptionView.setVisibility(View.VISIBLE);
            ui.descriptionView.setText(descriptionValue);
        }


        final String imageValue = imageUrl;

        if(!TextUtils.isEmpty(imageValue)) {
            ui.imageView.setVisibility(View.VISIBLE);

            // Initialises the fetcher with the thumbnail size in pixels and a placeholder
            // drawable, then loads imageValue into imageView.
            ImageFetcher.init(activity, activity.getResources().getDimensionPixelSize(R.dimen.previewThumbnailSize),
                    "thumbnails", R.drawable.preview_placeholder)
                    .loadImage(imageValue, ui.imageView,
                            new ImageWorker.OnImageLoadedListener() {

                            });
        }
    }
}
