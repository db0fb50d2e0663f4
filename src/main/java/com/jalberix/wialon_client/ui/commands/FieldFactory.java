/*
 * Turns a FieldType into a new, unconfigured input view for one form field, which the caller then
 * labels and configures. The factory keeps no state and cannot be instantiated.
 */
package com.jalberix.wialon_client.ui.commands;

import android.content.Context;

import com.jalberix.wialon_client.ui.commands.views.CheckBoxFieldView;
import com.jalberix.wialon_client.ui.commands.views.EditFieldView;
import com.jalberix.wialon_client.ui.commands.views.FieldView;
import com.jalberix.wialon_client.ui.commands.views.FileFieldView;
import com.jalberix.wialon_client.ui.commands.views.ListFieldView;
import com.jalberix.wialon_client.ui.commands.views.MultilistFieldView;
import com.jalberix.wialon_client.ui.commands.views.RadiosFieldView;
import com.wialon.item.Unit;

public class FieldFactory {

    /**
     * Each call builds a fresh view bound to the given context. Only the FILE view also receives
     * the unit; for every other type the unit is not used.
     */
    public static FieldView create(Context context, Unit unit, FieldType fieldType) {
        final FieldView fieldView;
        switch (fieldType) {
            case TEXT:
                fieldView = new EditFieldView(context);
                break;

            // Multi-line text uses the same view as TEXT. The only difference comes later, when
            // the caller switches just TEXT (and FILE) to single-line.
            case TEXTAREA:
                fieldView = new EditFieldView(context);
                break;

            case LIST:
                fieldView = new ListFieldView(context);
                break;

            case FILE:
                fieldView = new FileFieldView(context, unit);
                break;

            case RADIOS:
                fieldView = new RadiosFieldView(context);
                break;

            case CHECKBOX:
                fieldView = new CheckBoxFieldView(context);
                break;

            case MULTILIST:
                fieldView = new MultilistFieldView(context);
                break;

            // Reached by JSON, the one declared type that has no view here.
            default:
                throw new IllegalArgumentException(String.format("No such field type. [type=%s]", fieldType.name()));
        }
        return fieldView;
    }

    private FieldFactory() {
    }
}
