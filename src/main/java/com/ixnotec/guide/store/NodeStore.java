/*
 * Parses a JSON form description, read through an Android JsonReader, into a PageList of Pages and
 * keeps each result by key. put hands the reader to parseForm, which walks the "form-controls"
 * object page by page. For each control key, parseForm records the type on the Page and calls
 * parseControlValue, which builds one Node or a list of them through parseNode. parseNode picks
 * the Node subclass with createNode and fills it property by property, passing nested values to
 * parseStringList, the two guard parsers and parseValidation. Every Node choice and cast keys on
 * page.getTypeLabel(), so setType must run before a control's value is parsed.
 */
package com.ixnotec.guide.store;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.ixnotec.guide.event.EventBinding;
import com.ixnotec.guide.store.keyvalue.KeyValueStore;
import com.ixnotec.guide.store.model.Page;
import com.ixnotec.guide.store.model.PageList;
import com.ixnotec.guide.store.model.node.EmptyNode;
import com.ixnotec.guide.store.model.node.IndexNode;
import com.ixnotec.guide.store.model.node.IndexedListNode;
import com.ixnotec.guide.store.model.node.LabelNode;
import com.ixnotec.guide.store.model.node.Node;
import com.ixnotec.guide.store.model.node.OptionsNode;
import com.ixnotec.guide.store.model.node.SelectNode;
import com.ixnotec.guide.store.model.node.TestNode;
import com.ixnotec.guide.store.model.node.TextNode;
import com.ixnotec.guide.store.model.node.ValueNode;
import com.ixnotec.guide.store.model.node.data.Caption;
import com.ixnotec.guide.store.model.node.data.Flag;
import com.ixnotec.guide.store.model.node.data.Link;
import com.ixnotec.guide.store.model.node.data.Panel;
import com.ixnotec.guide.store.model.node.data.Position;
import com.ixnotec.guide.store.model.node.data.Range;
import com.ixnotec.guide.store.model.node.data.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Store for the parsed form control pages.
 */
public class NodeStore implements KeyValueStore {

    /**
     * Log tag used only for the debug message written when a control value is an array.
     */
    private static String logTag = "c";
    /**
     * Parsed forms by key. The LinkedHashMap keeps keys in the order they were first put, and
     * putting an existing key replaces its PageList but keeps its place.
     */
    private LinkedHashMap<String, PageList> nodes = new LinkedHashMap<>();

    /**
     * Save the node properties.
     * @param key       store key
     * @param value     JsonReader for the node
     */
    @Override
    public final void put(String key, Object value) {
        // The value must be a JsonReader, or the cast throws ClassCastException. The reader is
        // consumed here, and a form without a leading "form-controls" property is stored as null.
        nodes.put(key, parseForm((JsonReader) value));
    }

    @Override
    public final Object get(String key) {
        // Returns the PageList saved under the key, typed as Object for the callers to cast, or
        // null when the key was never put or its form was not found.
        return nodes.get(key);
    }

    /**
     * Reads the next property name from an object the caller has already opened. Only when that
     * name is "form-controls" is a PageList built; otherwise null is returned and that property's
     * value is left unread.
     */
    private static PageList parseForm(JsonReader reader) {

        PageList pageList = null;
        try {
            // An empty object, or one whose first property is anything other than "form-controls",
            // yields null.
            if (reader.hasNext()) {
                String name = reader.nextName();
                // reach the form-control node
                if (name.equals("form-controls")) {
                    pageList = new PageList();
                    String type;
                    Page page;
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // Each entry of the form-controls object is one page; the entry's name is
                        // read and discarded, and pages are added in reading order.
                        reader.nextName();
                        reader.beginObject();
                        page = new Page();
                        while (reader.hasNext()) {
                            type = reader.nextName();
                            // "label" gives the page's text and each listed control key parses
                            // that control. Any other key is skipped with skipValue, so the reader
                            // stays on the next key.
                            switch (type) {
                                case "label":
                                    page.setText(reader.nextString());
                                    break;
                                case "input":
                                case "radio":
                                case "checkbox":
                                case "select":
                                case "button":
                                case "alert":
                                case "list":
                                case "subtitle":
                                    // The type is set before parseControlValue because parseNode
                                    // reads it back through getTypeLabel to choose and cast the
                                    // node.
                                    page.setType(type);
                                    parseControlValue(reader, page);
                                    break;
                                case "heading":
                                    page.setType(type);
                                    parseControlValue(reader, page);
                                    // A heading is parsed like any other control and also calls
                                    // markFinished on the list.
                                    pageList.markFinished();
                                    break;
                                default:
                                    reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // The page is added only after its object is closed, so a page with no
                        // recognised keys is still added with nothing set.
                        pageList.addPage(page);
                    }
                    // end of form controls
                    reader.endObject();
                }
            }
        } catch (IOException e) {
            // An IOException stops parsing, prints its stack trace and returns whatever pageList
            // holds: null, or a partly filled list.
            e.printStackTrace();
        }
        return pageList;
    }

    private static void parseControlValue(JsonReader reader, Page page) throws IOException {
        // An array value gives the page children, and an object gives one target. For example,
        // "radio": [{...}, {...}] sets two children, while "input": {...} sets one target.
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            Log.d(logTag, "array of name= " + reader.toString());

            reader.beginArray();
            ArrayList<Node> items = new ArrayList<>();
            while (reader.hasNext()) {
                // parseNode returns null for an unknown type, and that null is still added, so
                // child positions match the array positions.
                items.add(parseNode(reader, page));
            }
            reader.endArray();
            page.setChildren(items);
        } else {
            Node node = parseNode(reader, page);
            page.setTarget(node);
        }
    }

    /**
     * The current token must be the control's object. It is opened and closed here, so on return
     * the reader sits just after it; properties absent from the JSON leave the node's own
     * defaults.
     */
    private static Node parseNode(JsonReader reader, Page page) throws IOException {
        // reader.beginObject() happens within the function

        Node node = createNode(page.getTypeLabel());
        if (node == null) {
            // skipValue consumes the whole object of an unknown type, so the next array element or
            // page key is read from the right place.
            reader.skipValue();
            return null;
        }
        reader.beginObject();
        while (reader.hasNext()) {
            String propName = reader.nextName();
            switch (propName) {
                case "id":      // component id
                    // "id" is stored as the label on every node type.
                    node.setLabel(reader.nextString());
                    break;
                case "type":    // component type
                    // "type" is kept only for Input, Button and Alert, each in a different setter;
                    // for any other type it is skipped.
                    switch (page.getTypeLabel()) {
                        case "Input":
                            ((LabelNode) node).setTitle(reader.nextString());
                            break;
                        case "Button":
                            ((TestNode) node).setKind(reader.nextString());
                            break;
                        case "Alert":
                            ((TextNode) node).setType(reader.nextString());
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                    break;
                case "text":
                    // "text" is kept only for Heading, Button, Alert and Subtitle, and skipped for
                    // the rest.
                    switch (page.getTypeLabel()) {
                        case "Heading":
                            ((ValueNode) node).setValue(reader.nextString());
                            break;
                        case "Button":
                            ((TestNode) node).setName(reader.nextString());
                            break;
                        case "Alert":
                            ((TextNode) node).setValue(reader.nextString());
                            break;
                        case "Subtitle":
                            ((EmptyNode) node).setHint(reader.nextString());
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                    break;
                case "placeholder":
                    ((LabelNode) node).setHint(reader.nextString());
                    break;
                case "options":
                case "items":
                    // parse list values, or the options of checkboxes
                    if (page.getTypeLabel().equals("Checkbox")) {
                        OptionsNode optionsNode = (OptionsNode) node;
                        ArrayList<OptionsNode.Option> opts = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            opts.add(optionsNode.new Option(reader.nextString()));
                        }
                        reader.endArray();
                        optionsNode.setOptions(opts);
                    } else {
                        // The array is read before the type switch, so it is consumed even when
                        // the type is none of Radio, List or Select, and in that case the list is
                        // dropped.
                        ArrayList<String> items = parseStringList(reader);
                        switch (page.getTypeLabel()) {
                            case "Radio":
                                ((IndexNode) node).setItems(items);
                                break;
                            case "List":
                                ((IndexedListNode) node).setItems(items);
                                break;
                            case "Select":
                                ((SelectNode) node).setItems(items);
                                break;
                        }
                    }
                    break;
                case "selected-index":
                    // "selected-index" is read as an int for the three list-like types and skipped
                    // for all others.
                    switch (page.getTypeLabel()) {
                        case "Radio":
                            ((IndexNode) node).setInitial(reader.nextInt());
                            break;
                        case "List":
                            ((IndexedListNode) node).setInitial(reader.nextInt());
                            break;
                        case "Select":
                            ((SelectNode) node).setInitial(reader.nextInt());
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                    break;
                case "enabled":
                    // "enabled" becomes a Caption and "visible" a Tag, each read from a
                    // trigger/guard object.
                    node.setCaption(parseEnabledGuard(reader));
                    break;
                case "visible":
                    node.setLayout(parseVisibleGuard(reader));
                    break;
                case "default-error":
                    // "default-error" reuses the Panel already set as position, or creates one. A
                    // later "validation" key replaces that Panel, so the name survives only when
                    // "default-error" comes after "validation" or stands alone.
                    Panel fill = node.getPosition();
                    if (fill==null) {
                        fill = new Panel();
                        node.setPosition(fill);
                    }
                    fill.setName(reader.nextString());
                    break;
                case "validation":
                    node.setPosition(parseValidation(reader));
                    break;
                case "event":
                    // Only "name" and "when" are kept from the event object; a second "event" key
                    // replaces the earlier binding.
                    reader.beginObject();
                    EventBinding event = new EventBinding();

                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "name":
                                event.setName(reader.nextString());
                                break;
                            case "when":
                                event.setWhen(reader.nextString());
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    node.setEvent(event);
                    reader.endObject();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return node;
    }

    /**
     * The node for a control type: the class that parseNode's casts name for it, e.g. "Input"
     * gives a LabelNode and "List" a SelectNode (SelectionListView shows it). An unknown type
     * gives null.
     */
    private static Node createNode(String type) {
        switch (type) {
            case "Input": return new LabelNode();
            case "Button": return new TestNode();
            case "Alert": return new TextNode();
            case "Heading": return new ValueNode();
            case "Subtitle": return new EmptyNode();
            case "Checkbox": return new OptionsNode();
            case "Radio": return new IndexNode();
            case "List":
            case "Select": return new SelectNode();
            // An unknown type is logged here, and parseNode then skips its whole value.
            default:
                Log.e("Form Helper", "Unknown control type: " + type);
                return null;
        }
    }

    /**
     * Reads a JSON array of strings in order; an empty array gives an empty list, not null.
     */
    private static ArrayList<String> parseStringList(JsonReader reader) throws IOException {
        ArrayList<String> items = new ArrayList<String>();
        reader.beginArray();
        while (reader.hasNext()) {
            items.add(reader.nextString());
        }
        reader.endArray();
        return items;
    }

    /**
     * In {"trigger": ..., "guard": ...}, trigger goes to the Caption's hint and guard to its text.
     * Other keys are skipped, and absent keys leave fields unset.
     */
    private static Caption parseEnabledGuard(JsonReader reader) throws IOException {
        reader.beginObject();
        Caption enabled = new Caption();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "trigger":
                    enabled.setHint(reader.nextString());
                    break;
                case "guard":
                    enabled.setText(reader.nextString());
                    break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return enabled;
    }

    /**
     * The same trigger/guard shape, stored on a Tag: trigger becomes the value and guard the name.
     */
    private static Tag parseVisibleGuard(JsonReader reader) throws IOException {
        reader.beginObject();
        Tag visible = new Tag();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "trigger":
                    visible.setValue(reader.nextString());
                    break;
                case "guard":
                    visible.setName(reader.nextString());
                    break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return visible;
    }

    /**
     * Reads an object mapping each rule name to a rule object into one Panel. required fills a
     * Flag (error to key, boolean value to enabled) and minlength a Position (error to anchor,
     * length to offset). maxlength fills a Range (error to unit, length to start) and pattern a
     * Link (error to title, value to url). For example, {"minlength": {"length": 3, "error":
     * "short"}} gives a Position with offset 3 and anchor "short".
     */
    private static Panel parseValidation(JsonReader reader) throws IOException {
        reader.beginObject();
        Panel validation = new Panel();

        while (reader.hasNext()) {
            String valName = reader.nextName();
            // Each rule's object is opened before the switch and closed after it, so each case
            // only reads inner properties.
            reader.beginObject();
            switch (valName) {
                case "required":
                    // Each rule creates a fresh sub-object, so a repeated rule name replaces the
                    // earlier one.
                    validation.setFlag(new Flag());
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "error":
                                validation.getFlag().setKey(reader.nextString());
                                break;
                            case "value":
                                validation.getFlag().setEnabled(reader.nextBoolean());
                                break;
                            default: reader.skipValue();
                        }
                    }
                    break;
                case "minlength":
                    validation.setPosition(new Position());
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "error":
                                validation.getPosition().setAnchor(reader.nextString());
                                break;
                            case "length":
                                validation.getPosition().setOffset(reader.nextInt());
                                break;
                            default: reader.skipValue();
                        }
                    }
                    break;
                case "maxlength":
                    validation.setRange(new Range());
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "error":
                                validation.getRange().setUnit(reader.nextString());
                                break;
                            case "length":
                                validation.getRange().setStart(reader.nextInt());
                                break;
                            default: reader.skipValue();
                        }
                    }
                    break;
                case "pattern":
                    validation.setLink(new Link());
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "error":
                                validation.getLink().setTitle(reader.nextString());
                                break;
                            case "value":
                                validation.getLink().setUrl(reader.nextString());
                                break;
                            default: reader.skipValue();
                        }
                    }
                    break;
                default:
                    // Unknown rules are drained name by name, so the endObject below finds the end
                    // of that rule's object.
                    while (reader.hasNext()) {
                        reader.nextName();
                        reader.skipValue();
                    }
                    break;
            }
            reader.endObject();
        }

        reader.endObject();
        return validation;
    }

    @Override
    public final void clear() {
        // Removes every parsed form; get then returns null for any key until put is called again.
        nodes.clear();
    }
}
