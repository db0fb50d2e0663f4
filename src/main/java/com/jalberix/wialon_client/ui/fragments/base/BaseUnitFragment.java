/*
 * Base for fragments that show a unit: subclasses must take unit updates, while reselection and
 * visibility changes do nothing by default.
 */
package com.jalberix.wialon_client.ui.fragments.base;

import com.wialon.item.Unit;

public abstract class BaseUnitFragment extends BaseFragment {
    public abstract void updateUnit(Unit unit);

    public void reselectUnit(Unit unit) {
    }

    public void onVisibilityChange(boolean visible, int currentItem) {

    }
}
