/*
 * Form field that lets the user tick any number of options from a JSON-described list and reports
 * the ticked params as one comma-separated string. Each option becomes a check box in a vertical
 * list, with dividers between items, and stores its param in its tag. The list is narrowed to part
 * of the screen width unless some label is long.
 */
package com.jalberix.wialon_client.ui.commands.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.commands.FormUtils;
import com.jalberix.wialon_client.utils.UIUtils;

import java.util.List;

public class MultilistFieldView extends FieldView {

    private static final float SCREEN_WIDTH_FACTOR = 2.5f;
    private static final int ITEM_HEIGHT = 48;
    /**
     * A label longer than this many characters keeps the list at full width.
     */
    private static final int SHORT_MODE_COUNT = 7;

    private LinearLayout multilist;

    public MultilistFieldView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        multilist = new LinearLayout(context);
        multilist.setOrientation(VERTICAL);
        multilist.setDividerDrawable(getResources().getDrawable(R.drawable.ic_divider));
        multilist.setShowDividers(SHOW_DIVIDER_MIDDLE);

        addView(multilist, 0, createDefaultLParams());
    }

    @Override
    public void onSetValues(String jsonValue) {
        List<Value> values = FormUtils.getValuesFromJson(jsonValue);
        // Clears earlier boxes, so a repeated call replaces the options instead of appending.
        multilist.removeAllViews();
        boolean isMatchParent = isMatchParentMode(values);
        if(!isMatchParent){
            // On a 1080 px wide screen this gives 432 px.
            multilist.getLayoutParams().width = (int) (UIUtils.getScreenWidth()/SCREEN_WIDTH_FACTOR);
        }
        for (Value value : values) {
            multilist.addView(createCheckBox(value));
        }
    }

    private boolean isMatchParentMode(List<Value> values){
        for(Value value : values){
            // "Enabled" (7 characters) keeps the short mode, while "Disabled" (8 characters)
            // forces full width.
            if(value.displayed.length() > SHORT_MODE_COUNT){
                return true;
            }
        }
        return false;
    }

    private CheckBox createCheckBox(Value value){
        // Each row is 48 dp high, converted to pixels.
        final int height = (int) UIUtils.dpToPx(ITEM_HEIGHT);
        CheckBox checkBox = new CheckBox(new ContextThemeWrapper(getContext(), R.style.CheckBox_MultilistItem), null, 0);
        checkBox.setText(value.displayed);
        checkBox.setTag(value.param);
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        return checkBox;
    }

    @Override
    public String getValue() {
        StringBuilder result = new StringBuilder();
        int count = multilist.getChildCount();
        for(int i = 0; i < count; i++){
            CheckBox checkBox = (CheckBox) multilist.getChildAt(i);
            if(checkBox.isChecked()){
                result.append((String) checkBox.getTag());
                // A comma follows every ticked box except the last child, so a trailing comma is
                // left when the last box is unticked, and the next step cuts it. Ticking a and b
                // out of a, b, c gives "a,b," and then "a,b".
                if(i != count -1){
                    result.append(",");
                }
            }
        }
        final String value = result.toString();
        // Nothing ticked yields an empty string.
        return (!TextUtils.isEmpty(value) && value.charAt(value.length() - 1) == ',') ?
                value.substring(0, value.length() - 1) : value;
    }

    @Override
    public void prepareValue(OnValuePreparedListener valuePreparedListener) {
        valuePreparedListener.onValuePrepared(getValue(), this);
    }
}
