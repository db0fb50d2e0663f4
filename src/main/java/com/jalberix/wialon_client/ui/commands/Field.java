/*
 * Holds one field of a command template: its display label and type, default value, validation
 * settings (validate, min, max, maxLength, required), the value entered and the view built for it.
 * All state is plain mutable properties with no checks between them, so callers set and read them
 * in any order.
 */
package com.jalberix.wialon_client.ui.commands;

import com.jalberix.wialon_client.ui.commands.views.FieldView;

/**
 * One field of a command template ("props" entry) and the view built for it.
 */
class Field {

    private String label;
    private String type;
    private String title;
    private String defaultValue;
    private String validate;
    /**
     * Boxed, so min, max and maxLength stay null until set, while required defaults to false.
     */
    private Double min;
    private Double max;
    private Integer maxLength;
    private boolean required;
    /**
     * The entered value is kept apart from defaultValue; setting one never changes the other.
     */
    private String value;
    /**
     * Only stored by reference here; Field never creates or updates the view itself.
     */
    private FieldView fieldView;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FieldView getFieldView() {
        return fieldView;
    }

    public void setFieldView(FieldView fieldView) {
        this.fieldView = fieldView;
    }
}
