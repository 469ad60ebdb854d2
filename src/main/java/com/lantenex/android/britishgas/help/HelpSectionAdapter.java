/*
 * Turns any list of HasTitle items into rows that show only the item's title next to an arrow
 * drawable; this package uses it for both FAQ categories and FAQ questions. A row is built through
 * CellViews only when there is no convertView to reuse.
 */
package com.lantenex.android.britishgas.help;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.help.dto.HasTitle;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.List;

public final class HelpSectionAdapter extends ArrayAdapter<HasTitle> {

    public HelpSectionAdapter(final Context context, final List<? extends HasTitle> infoItems) {
        // The unchecked cast lets lists of any HasTitle subtype be passed in; this class only
        // reads the items.
        super(context, R.id.heading, (List<HasTitle>) infoItems);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View result = convertView;
        if (result == null) {
            result = CellViews.createCellWithButton(parent, null, null, null, R.drawable.d4_4_2_list_element_arrow, null);
        }
        final HasTitle item = getItem(position);
        final TextView headingTextView = (TextView) result.findViewById(R.id.heading);
        headingTextView.setText(item.getTitle());
        // Set visible on every bind, so a recycled row shows its heading whatever state it was
        // created or left in.
        headingTextView.setVisibility(View.VISIBLE);
        return result;
    }

}
