/*
 * Reads command templates out of JSON with the session's shared parser and turns them into form
 * fields. data is one JSON object whose members are named by command type, each holding a template
 * object. findTemplate extracts one template as text, and the command-list helpers parse it again
 * to decide support, detect a props form or copy the icon. createForm and its private helpers map
 * each props entry into a Field, and getValuesFromJson reads option lists as pairs of display text
 * and parameter.
 */
package com.jalberix.wialon_client.ui.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalberix.wialon_client.model.Command;
import com.jalberix.wialon_client.ui.commands.views.Value;
import com.wialon.core.Session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FormUtils {

    /**
     * Command types left out of the supported set even when all their fields could be shown.
     */
    private static final Set<String> UNSUPPORTED_COMMANDS = new HashSet<String>() {{
        add("send_position");
        add("download_msgs");
    }};

    public static boolean isIgnoredCommand(final String commandType) {
        return UNSUPPORTED_COMMANDS.contains(commandType);
    }

    /**
     * A command counts when its template is an object, every field type converts to a supported
     * FieldType, and its type is not ignored. A template without props has no fields and so
     * qualifies. Props entries that lack a type are dropped before the check, and unknown type
     * strings convert to null, which is unsupported. A type missing from data throws and ends the
     * whole call.
     */
    public static Set<String> getSupportedCommandTypes(final List<Command> commands, final String data) {
        final Set<String> types = new HashSet<>();
        for (Command command : commands) {
            final String type = command.getCommandType();
            final JsonElement rootJson = Session.getInstance().getJsonParser()
                    .parse(findTemplate(type, data));
            if (rootJson.isJsonObject()) {
                final JsonObject rootJsonObject = rootJson.getAsJsonObject();
                final Field[] fields = getField(rootJsonObject);
                final StringToFieldTypeConverter converter = new StringToFieldTypeConverter();
                boolean isSupported = true;
                for (Field field : fields) {
                    if (!FieldType.isSupported(converter.convert(field.getType()))) {
                        isSupported = false;
                        break;
                    }
                }
                if (isSupported && !isIgnoredCommand(command.getCommandType())) {
                    types.add(command.getCommandType());
                }
            }
        }
        return types;
    }

    /**
     * Keeps only the types whose template has a props member, even an empty one.
     */
    public static Set<String> getCommandTypesWithUi(final List<Command> commands, final String data) {
        final Set<String> types = new HashSet<>();
        for (Command command : commands) {
            final String type = command.getCommandType();
            final JsonElement rootJson = Session.getInstance().getJsonParser()
                    .parse(findTemplate(type, data));
            if (rootJson.isJsonObject() && rootJson.getAsJsonObject().has("props")) {
                types.add(command.getCommandType());
            }
        }
        return types;
    }

    public static void addCommandIcons(final List<Command> commands, final String data) {
        for (Command command : commands) {
            final String type = command.getCommandType();
            final JsonElement rootJson = Session.getInstance().getJsonParser()
                    .parse(findTemplate(type, data));
            if (rootJson.isJsonObject()) {
                // The icon member is read without a presence check, so every object template needs
                // one.
                final String icon = rootJson.getAsJsonObject().get("icon").getAsString();
                command.setIconUrl(icon);
            }
        }
    }


    /**
     * Returns template from the json request.
     */
    public static String findTemplate(String commandType, String data) {
        final JsonElement rootJson = Session.getInstance().getJsonParser()
                .parse(data);
        // The template is returned as JSON text, so callers parse it again. A missing member or
        // non-object data throws, with both values in the message.
        if (rootJson.isJsonObject() && rootJson.getAsJsonObject().has(commandType)) {
            return rootJson.getAsJsonObject().get(commandType).toString();
        } else {
            throw new IllegalArgumentException(String.format("The commandType or json data is wrong. [commandType=%s; data=%s]", commandType, data));
        }
    }

    /**
     * Returns form from the json template.
     */
    public static Form createForm(final String template) {
        final JsonElement rootJson = Session.getInstance().getJsonParser()
                .parse(template);
        if (rootJson.isJsonObject()) {
            final JsonObject rootJsonObject = rootJson.getAsJsonObject();
            final Field[] fields = getField(rootJsonObject);
            return new Form(fields);
        } else {
            throw new IllegalArgumentException(String.format("The template is not json. [template=%s]", template));
        }
    }

    /**
     * Expects a JSON array in which each object element has n for the shown text and v for the
     * parameter; other elements are skipped. For [{"n":"On","v":"1"}] the list holds one Value
     * with "On" and "1".
     */
    public static List<Value> getValuesFromJson(final String json) {
        final List<Value> values = new ArrayList<>();
        final JsonArray jsonArray = (JsonArray) Session.getInstance().getJsonParser().parse(json);
        for (JsonElement root : jsonArray) {
            if (root.isJsonObject()) {
                final String displayed = root.getAsJsonObject().get("n").getAsString();
                final String param = root.getAsJsonObject().get("v").getAsString();
                values.add(new Value(displayed, param));
            }
        }
        return values;
    }

    /**
     * A template without props gives an empty array, which the form shows as having no parameters.
     */
    private static Field[] getField(JsonObject rootJsonObject) {
        Field[] formFieldsFromJson;
        if (rootJsonObject.has("props")) {
            final JsonArray jsonArray = rootJsonObject.getAsJsonArray("props");
            formFieldsFromJson = getFormFieldsFromJson(jsonArray);
        } else {
            formFieldsFromJson = new Field[0];
        }
        return formFieldsFromJson;
    }

    /**
     * Non-object entries and objects without a type are skipped, so the result can be shorter than
     * props.
     */
    private static Field[] getFormFieldsFromJson(final JsonArray jsonArray) {
        final ArrayList<Field> fields = new ArrayList<>();
        for (JsonElement root : jsonArray) {
            if (root.isJsonObject()) {
                final Field field = getFromField(root.getAsJsonObject());
                if (field != null) {
                    fields.add(field);
                }
            }
        }
        return fields.toArray(new Field[fields.size()]);
    }

    private static Field getFromField(final JsonObject obj) {
        Field field = null;
        if (obj.has("type")) {
            // The Field is filled through an anonymous subclass's initializer. The JSON key
            // require sets the required flag, and maxlength sets the maximum length.
            final String value = getFieldValue(obj);
            field = new Field() {{
                setLabel(getString(obj, "label"));
                setType(getString(obj, "type"));
                setTitle(getString(obj, "title"));
                setDefaultValue(getString(obj, "default"));
                setValidate(getString(obj, "validate"));
                setMin(getDouble(obj, "min"));
                setMax(getDouble(obj, "max"));
                setMaxLength(getInt(obj, "maxlength"));
                setRequired(getBoolean(obj, "require"));
                setValue(value);
            }};
        }
        return field;
    }

    private static String getFieldValue(JsonObject obj) {
        final String value;
        // The value member must be an array. It is kept as its JSON text, for example [1,2], and
        // later handed to the field view's onSetValues.
        if (!obj.has("value")) {
            value = null;
        } else {
            final JsonArray jsonArray = obj.getAsJsonArray("value");
            value = jsonArray.toString();
        }
        return value;
    }

    /**
     * An absent key gives null, which lets the builder and the validator setup skip that setting.
     */
    private static String getString(JsonObject obj, String key) {
        return obj.get(key) == null ? null : obj.get(key).getAsString();
    }

    private static Integer getInt(JsonObject obj, String key) {
        return obj.get(key) == null ? null : obj.get(key).getAsInt();
    }

    private static Double getDouble(JsonObject obj, String key) {
        return obj.get(key) == null ? null : obj.get(key).getAsDouble();
    }

    /**
     * An absent key reads as false, so a field is optional unless require is true.
     */
    private static boolean getBoolean(JsonObject obj, String key) {
        return obj.get(key) != null && obj.get(key).getAsBoolean();
    }

    private FormUtils() {
    }

}
