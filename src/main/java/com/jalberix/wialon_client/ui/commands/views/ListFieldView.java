/*
 * Form field that offers a single choice from a drop-down list built from a JSON description of
 * options. The spinner sits in a relative layout, with a 1 dp underline placed below it and ending
 * at its right edge. The adapter shows each option's displayed text, while the value is the param
 * of the selected option.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.commands.FormUtils;
import com.jalberix.wialon_client.utils.UIUtils;

import java.util.List;

public class ListFieldView extends FieldView {

    private Spinner spinner;

    public ListFieldView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setPadding(0, (int) UIUtils.dpToPx(8), 0, 0);
        addView(relativeLayout, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        spinner = createSpinner(context);
        relativeLayout.addView(spinner);

        View underline = createUnderline(context);

        relativeLayout.addView(underline);
    }

    private Spinner createSpinner(Context context) {
        Spinner view = new Spinner(context);
        // This fixed id is what the underline's BELOW and ALIGN_RIGHT rules refer to.
        view.setId(R.id.form_spinner);
        // The minimum width is the screen width divided by 2.5, so a 1080 px wide screen gives 432
        // px.
        view.setMinimumWidth((int) (UIUtils.getScreenWidth()/2.5));
        view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    private View createUnderline(Context context) {
        View underline = new View(context);
        underline.setBackgroundResource(R.drawable.divider);
        // The width is only a starting size; the left and right alignment rules stretch the line
        // from the parent's left edge to the spinner's right edge.
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) UIUtils.dpToPx(1));
        lparams.addRule(RelativeLayout.BELOW, R.id.form_spinner);
        lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lparams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.form_spinner);
        underline.setLayoutParams(lparams);
        return underline;
    }

    @Override
    public void onSetValues(String jsonValue) {
        List<Value> values = FormUtils.getValuesFromJson(jsonValue);
        // Replaces any previous options. getValue reads the selected item, so at least one option
        // is needed.
        spinner.setAdapter(new ValueAdapter(getContext(), values));
    }

    @Override
    public String getValue() {
        // Returns the param of the selected option, not its displayed text.
        return ((Value)spinner.getSelectedItem()).param;
    }

    @Override
    public void prepareValue(OnValuePreparedListener valuePreparedListener) {
        valuePreparedListener.onValuePrepared(getValue(), this);
    }

    private class ValueAdapter extends ArrayAdapter<Value> {

        /**
         * Resource 0 is never inflated, because both view methods below pass their own layouts.
         */
        public ValueAdapter(Context context, List objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, android.R.layout.simple_spinner_item);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, R.layout.item_spinner_drop_down);
        }

        private View createView(int position, View convertView, ViewGroup parent, int resource) {
            // The closed spinner and its drop-down rows both go through here, differing only in
            // the layout resource.
            TextView textView = (TextView) UIUtils.inflateUsingConvertView(parent.getContext(), convertView, resource);
            textView.setText(getItem(position).displayed);

            return textView;
        }
    }
}
