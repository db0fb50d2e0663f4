/*
 * Maps the lower-case type strings of a template to FieldType values.
 */
package com.jalberix.wialon_client.ui.commands;

import java.util.HashMap;
import java.util.Map;

public class StringToFieldTypeConverter {

    private static final Map<String, FieldType> TYPES = new HashMap<String, FieldType>() {{
        put("text", FieldType.TEXT);
        put("textarea", FieldType.TEXTAREA);
        put("list", FieldType.LIST);
        put("file", FieldType.FILE);
        put("multilist", FieldType.MULTILIST);
        put("checkbox", FieldType.CHECKBOX);
        put("radios", FieldType.RADIOS);
    }};

    /**
     * Exact, case-sensitive lookup; any other string, json included, or null gives null.
     */
    public FieldType convert(String key) {
        return TYPES.get(key);
    }
}
