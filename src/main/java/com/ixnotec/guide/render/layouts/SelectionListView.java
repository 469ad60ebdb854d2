/*
 * A ListView showing a select node's items; clicks are reported on GlobalBus, and the list is
 * sized to show all rows instead of scrolling.
 */
package com.ixnotec.guide.render.layouts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.appdynamics.eumagent.runtime.c;
import com.ixnotec.chat.R;
import com.ixnotec.guide.event.GlobalBus;
import com.ixnotec.guide.store.model.node.Node;
import com.ixnotec.guide.store.model.node.SelectNode;

public final class SelectionListView extends ListView implements AdapterView.OnItemClickListener {

    public static final String TAG = SelectionListView.class.getSimpleName();


    private SelectNode listElement;

    public SelectionListView(Context context, Node listElement) {
        super(context);
        // The node must be a SelectNode, otherwise the cast throws ClassCastException. Each of its
        // items becomes one list_item row.
        this.listElement = (SelectNode) listElement;
        ArrayAdapter<String> aa =
                new ArrayAdapter<>(context, R.layout.list_item, this.listElement.getItems().toArray(new String[0]));
        setAdapter(aa);
        c.a(this, this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The clicked position is stored on the node before the node is posted as ON_ITEM_CLICKED,
        // so a subscriber such as RenderSession sees the new index.
        listElement.setIndex(i);
        GlobalBus.post(listElement, GlobalBus.TYPE.ON_ITEM_CLICKED);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST height of Integer.MAX_VALUE >> 2 fits the size bits of a MeasureSpec, whose
        // top two bits hold the mode, and lets the list measure every row. The resulting height is
        // then written into the layout params.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        // Set height to the measured height
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getMeasuredHeight();
    }
}
