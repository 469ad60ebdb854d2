/*
 * Lists a SelectNode's items in a spinner that uses the list_item layout, preselects the node's
 * index, and writes each later choice back to the node as its index.
 */
package com.ixnotec.guide.render.widgets;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ixnotec.chat.R;
import com.ixnotec.guide.store.model.node.Node;
import com.ixnotec.guide.store.model.node.SelectNode;

/**
 * A guide's select: a spinner of its node's items; the chosen one becomes the node's index.
 */
public final class GuideSpinnerView extends Spinner implements AdapterView.OnItemSelectedListener {

    private final SelectNode node;

    public GuideSpinnerView(Context context, Node node) {
        super(context);
        this.node = (SelectNode) node;
        setAdapter(new ArrayAdapter<String>(context, R.layout.list_item, this.node.getItems()));
        // setSelection runs before the listener is attached. A Spinner may still report the
        // initial selection to onItemSelected, which only stores the same index again.
        setSelection(this.node.getIndex());
        setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position follows the order of getItems, so it can be stored directly as the node's
        // index.
        node.setIndex(position);
    }

    /**
     * The node keeps its last index when the selection is cleared.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
