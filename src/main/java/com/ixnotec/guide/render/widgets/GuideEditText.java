/*
 * Binds an input to a LabelNode in both directions: the node's hint and text fill the field when
 * it is built, and every later edit is copied back as the node's text.
 */
package com.ixnotec.guide.render.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.ixnotec.guide.store.model.node.LabelNode;
import com.ixnotec.guide.store.model.node.Node;

/**
 * A guide's input: shows its node's placeholder; what the customer types is kept as the node's
 * text.
 */
public final class GuideEditText extends EditText implements TextWatcher {

    private final LabelNode node;

    public GuideEditText(Context context, Node node) {
        super(context);
        this.node = (LabelNode) node;
        setHint(this.node.getHint());
        setText(this.node.getText());
        // The watcher is added after setText, so filling in the stored text does not write it back
        // to the node.
        addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after each change and stores the whole field content, not only the changed part.
        node.setText(s.toString());
    }
}
