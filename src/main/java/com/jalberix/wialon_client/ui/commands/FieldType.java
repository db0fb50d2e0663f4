/*
 * Names the input kinds a command template can declare, and marks which of them the form can
 * render.
 */
package com.jalberix.wialon_client.ui.commands;

import java.util.HashSet;
import java.util.Set;

/**
 * Valid field types from the json template.
 */
enum FieldType {
    TEXT,
    TEXTAREA,
    JSON,
    LIST,
    FILE,
    MULTILIST,
    RADIOS,
    CHECKBOX;

    /**
     * JSON is left out, so isSupported is false for it, and also for null.
     */
    private static final Set<FieldType> SUPPORTED = new HashSet<FieldType>() {{
        add(TEXT);
        add(TEXTAREA);
        add(LIST);
        add(FILE);
        add(MULTILIST);
        add(RADIOS);
        add(CHECKBOX);
    }};

    public static boolean isSupported(FieldType fieldType) {
        return SUPPORTED.contains(fieldType);
    }
}
