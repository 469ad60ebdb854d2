package com.ixnotec.guide.render;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/**
 * Applies a view's pending layout properties before it is added to its parent.
 */
final class PropertyApplier {

    private PropertyApplier() {
    }

    /**
     * Builds layout params from properties: width and height (wrap_content when absent) and
     * margins. A LinearLayout parent gets LinearLayout params, any other parent margin params.
     */
    static void applyProperties(View view, List<DynamicProperty> properties, ViewGroup parent,
                                Map<String, Integer> mapping) {
        ViewGroup.MarginLayoutParams params = parent instanceof LinearLayout
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (properties != null) {
            for (DynamicProperty property : properties) {
                int value = property.getValue().intValue();
                switch (property.getKey()) {
                    case "layout_width":
                        params.width = value;
                        break;
                    case "layout_height":
                        params.height = value;
                        break;
                    case "layout_marginLeft":
                        params.leftMargin = value;
                        break;
                    case "layout_marginRight":
                        params.rightMargin = value;
                        break;
                    case "layout_marginTop":
                        params.topMargin = value;
                        break;
                    case "layout_marginBottom":
                        params.bottomMargin = value;
                        break;
                    default:
                        break;
                }
            }
        }
        view.setLayoutParams(params);
    }

    /**
     * @return the value of the "id" property, the key under which the view's id is kept, or null
     */
    static String extractIdKey(View view, List<DynamicProperty> properties) {
        for (DynamicProperty property : properties) {
            if ("id".equals(property.getKey())) {
                return String.valueOf(property.getValue());
            }
        }
        return null;
    }
}
