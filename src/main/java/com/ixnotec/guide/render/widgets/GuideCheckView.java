/*
 * Builds one CheckBox per option, stacked vertically, and writes each tick straight into that
 * option's selected field, so the node itself holds the answers.
 */
package com.ixnotec.guide.render.widgets;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ixnotec.guide.store.model.node.Node;
import com.ixnotec.guide.store.model.node.OptionsNode;

/**
 * A guide's checkboxes: one per option of its node; ticking one marks the option selected.
 */
public final class GuideCheckView extends LinearLayout {

    public GuideCheckView(Context context, Node node) {
        super(context);
        setOrientation(VERTICAL);
        for (final OptionsNode.Option option : ((OptionsNode) node).getOptions()) {
            CheckBox box = new CheckBox(context);
            box.setText(option.text);
            box.setChecked(option.selected);
            // The listener is attached after setChecked, so applying the stored state does not
            // call back into the option.
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // The option is final, so each listener captures its own option.
                    option.selected = checked;
                }
            });
            addView(box);
        }
    }
}
