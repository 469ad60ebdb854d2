/*
 * Adds one RadioButton per item of an IndexNode and checks the one at the node's index. Choices
 * the customer makes later are not written back to the node.
 */
package com.ixnotec.guide.render.widgets;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixnotec.guide.store.model.node.IndexNode;
import com.ixnotec.guide.store.model.node.Node;

/**
 * A guide's radio buttons: one per item of its node, the node's index checked.
 */
public final class GuideRadioGroup extends RadioGroup {

    public GuideRadioGroup(Context context, Node node) {
        super(context);
        IndexNode radio = (IndexNode) node;
        for (int i = 0; i < radio.getItems().size(); i++) {
            RadioButton button = new RadioButton(context);
            button.setText(radio.getItems().get(i));
            addView(button);
            // An index outside 0 to size-1, such as -1, leaves every button unchecked.
            button.setChecked(i == radio.getIndex());
        }
    }
}
