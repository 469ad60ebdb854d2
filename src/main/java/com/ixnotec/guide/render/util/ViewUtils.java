/*
 * Turns guide type labels into widget classes and layout properties. classForType maps a label to
 * a class in the widgets package and loads it by name. applyLayoutAttributes maps a label to one
 * of the chat styles, reads that style's layout attributes, and appends each readable one as a
 * DynamicProperty through addDimensionProperty, which falls back from reading a dimension to
 * reading an integer.
 */
package com.ixnotec.guide.render.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import com.ixnotec.chat.R;
import com.ixnotec.guide.render.DynamicProperty;

import java.util.ArrayList;

public final class ViewUtils {
    /**
     * Labels are matched case-sensitively ("label" but "Button"), and type must not be null,
     * because a switch on a null String throws NullPointerException. Unknown labels such as "List"
     * or "linear" are logged and leave only the package prefix, which names no class, so loading
     * fails, is logged again and null is returned.
     */
    public static Class classForType(String type) {
        StringBuilder className = new StringBuilder("com.ixnotec.guide.render.widgets.");

        switch (type) {
            case "label":
                className.append("GuideTextView");
                break;
            case "Select":
                className.append("GuideSpinnerView");
                break;
            case "Radio":
                className.append("GuideRadioGroup");
                break;
            case "Button":
                className.append("GuideButton");
                break;
            case "Heading":
                className.append("GuideHeadingView");
                break;
            case "Subtitle":
                className.append("SubTitleView");
                break;
            case "Checkbox":
                className.append("GuideCheckView");
                break;
            case "Alert":
                className.append("GuideAlertView");
                break;
            case "Input":
                className.append("GuideEditText");
                break;
            default:
                Log.e("Nuance Guide", "Unknown class name: " + type);
                break;
        }
        Class clazz = null;
        try {
            clazz = Class.forName(className.toString());
        } catch (ClassNotFoundException e) {
            Log.e("Nuance Guide", "Class not found: " + type + " " + e.getMessage());
        }
        return clazz;
    }

    /**
     * Adds layout properties from the style for type to list. Types with no style, such as
     * "Subtitle", add none. Only indices 1 to 6 of attrs are copied.
     */
    public static void applyLayoutAttributes(Context context, String type, ArrayList<DynamicProperty> list) {
        // n is the sentinel meaning the type has no style; styleIndex keeps that value when no
        // case matches.
        final int n = -1;
        // Positions in attrs are the indices later read from the TypedArray, and the copy calls
        // below depend on this order.
        int[] attrs = {
                android.R.attr.layout_gravity,  // 0
                android.R.attr.layout_width, // 1
                android.R.attr.layout_height, // 2
                android.R.attr.layout_marginLeft,  // 3
                android.R.attr.layout_marginTop,  // 4
                android.R.attr.layout_marginRight, // 5
                android.R.attr.layout_marginBottom // 6
        };
        int styleIndex = -1;
        // The label is first reduced to a number and the number then to a style. A new type needs
        // a case in both switches with matching numbers, or it is skipped.
        switch (type) {
            case "Button":
                styleIndex = 0;
                break;
            case "Radio":
                styleIndex = 1;
                break;
            case "Select":
                styleIndex = 2;
                break;
            case "Input":
                styleIndex = 3;
                break;
            case "Alert":
                styleIndex = 4;
                break;
            case "linear":
                styleIndex = 5;
                break;
            case "label":
                styleIndex = 6;
                break;
            case "Checkbox":
                styleIndex = 7;
                break;
            case "Heading":
                styleIndex = 8;
                break;
            default:
                break;
        }
        if (styleIndex == n) {
            return;
        }
        TypedArray attributeArray = null;
        switch (styleIndex) {
            case 0:
                attributeArray = context.obtainStyledAttributes(R.style.button, attrs);
                break;
            case 1:
                attributeArray = context.obtainStyledAttributes(R.style.radio, attrs);
                break;
            case 2:
                attributeArray = context.obtainStyledAttributes(R.style.select, attrs);
                break;
            case 3:
                attributeArray = context.obtainStyledAttributes(R.style.input, attrs);
                break;
            case 4:
                attributeArray = context.obtainStyledAttributes(R.style.alert, attrs);
                break;
            case 5:
                attributeArray = context.obtainStyledAttributes(R.style.linear, attrs);
                break;
            case 6:
                attributeArray = context.obtainStyledAttributes(R.style.label, attrs);
                break;
            case 7:
                attributeArray = context.obtainStyledAttributes(R.style.checkbox, attrs);
                break;
            case 8:
                attributeArray = context.obtainStyledAttributes(R.style.heading, attrs);
                break;
            default:
                break;
        }
        if (attributeArray == null)
            return;
        // Properties are appended in this order, with marginRight before marginTop. For example, a
        // style setting only layout_width to match_parent yields layout_width as INTEGER -1,
        // followed by DIMEN 0 entries for the other five.
        addDimensionProperty(list, "layout_width", 1, attributeArray);
        addDimensionProperty(list, "layout_height", 2, attributeArray);
        addDimensionProperty(list, "layout_marginLeft", 3, attributeArray);
        addDimensionProperty(list, "layout_marginRight", 5, attributeArray);
        addDimensionProperty(list, "layout_marginTop", 4, attributeArray);
        addDimensionProperty(list, "layout_marginBottom", 6, attributeArray);
        // recycle comes after every read because a recycled TypedArray must not be used again.
        attributeArray.recycle();
    }

    /**
     * Appends one property for attribute valuesIndex. A dimension value becomes DIMEN with its
     * size in pixels. An integer value such as match_parent (-1) makes getDimension throw and
     * becomes INTEGER -1. A value that neither read accepts adds nothing.
     */
    private static void addDimensionProperty(ArrayList<DynamicProperty> properties,
                                             String key,
                                             int valuesIndex,
                                             TypedArray validateArray) {
        Object value = getDimensionOrNull(validateArray, valuesIndex);
        DynamicProperty.TYPE type = null;
        Number n = null;
        if (value != null) {
            type = DynamicProperty.TYPE.DIMEN;
            // The dimension is read a second time here. An attribute the style leaves unset
            // returns the default, so it still yields a DIMEN property of 0.
            n = validateArray.getDimension(valuesIndex, 0);
        } else {
            value = getIntOrNull(validateArray, valuesIndex);
            if (value != null) {
                type = DynamicProperty.TYPE.INTEGER;
                n = validateArray.getInt(valuesIndex, 0);
            }
        }

        if (type == null) {
            return;
        }
        DynamicProperty property = new DynamicProperty(key, type, n);
        properties.add(property);
    }

    /**
     * Returns null only when the value at index cannot be read as a dimension; an unset value
     * gives 0, not null.
     */
    private static Object getDimensionOrNull(TypedArray array, int index) {
        try {
            return array.getDimension(index, 0);
        } catch (UnsupportedOperationException exception) {
            return null;
        }
    }

    /**
     * Returns null only when getInt cannot convert the value at index; an unset value gives 0.
     */
    private static Object getIntOrNull(TypedArray array, int index) {
        try {
            return array.getInt(index, 0);
        } catch (UnsupportedOperationException exception) {
            return null;
        }

    }
}
