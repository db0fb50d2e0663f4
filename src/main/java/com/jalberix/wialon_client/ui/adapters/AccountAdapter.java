/*
 * Lists accounts whose names may carry a server part after a backslash, showing the part before it
 * as the name and the server underneath only when the accounts point at more than one server.
 * notifyDataSetChanged recomputes that shared flag each time the data changes, and getView reads
 * it along with the position of the single row that shows a progress indicator.
 */
package com.jalberix.wialon_client.ui.adapters;

import android.accounts.Account;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalberix.wialon_client.R;

public class AccountAdapter extends ArrayAdapter<Account> {
    /**
     * Position of the one row whose progress indicator is visible, or -1 when no row shows one.
     */
    private int mProgressPosition = -1;
    private boolean isAccountServerShowing = false;

    public AccountAdapter(Context context, int progressPosition) {
        super(context, R.layout.item_sliding_account, R.id.name);
        mProgressPosition = progressPosition;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // With a single account there is nothing to tell apart, so the server line stays hidden.
        if (getCount() > 1) {
            String firstServerAdress = null;
            for (int i = 0; i < getCount(); i++) {
                Account account = getItem(i);

                // Only names containing a backslash take part; for example "ann\hostA" and
                // "bob\hostB" set the flag true, while "ann\hostA" and "bob\hostA" leave it false.
                if (account.name.contains("\\")) {
                    // The regex "\\\\" matches one literal backslash, so index 0 is the shown name
                    // and index 1 the server.
                    String[] splitedName = account.name.split("\\\\");
                    if (splitedName.length > 1) {
                        if (firstServerAdress == null) {
                            firstServerAdress = splitedName[1];
                        } else if (!firstServerAdress.equals(splitedName[1])) {
                            isAccountServerShowing = true;
                            // One mismatch is enough, so the scan stops here without reaching the
                            // reset below.
                            return;
                        }
                    }
                }
            }
            isAccountServerShowing = false;
        } else {
            isAccountServerShowing = false;
        }
    }

    public void showItemProgress(int position) {
        mProgressPosition = position;
        notifyDataSetChanged();
    }

    public void hideItemProgress() {
        if (mProgressPosition != -1) {
            mProgressPosition = -1;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        String name = getItem(position).name;

        // INVISIBLE rather than GONE keeps the indicator's space, so row layout does not shift
        // when progress moves between rows.
        view.findViewById(R.id.progress).setVisibility(mProgressPosition == position ? View.VISIBLE : View.INVISIBLE);

        if (name.contains("\\")) {
            String[] splitedName = name.split("\\\\");

            ((TextView) view.findViewById(R.id.name)).setText(splitedName[0]);

            TextView serverUrl = ((TextView) view.findViewById(R.id.server_url));
            // A name with a backslash but nothing after it has no index 1, so the server line is
            // hidden even when the flag is set.
            if (isAccountServerShowing && splitedName.length > 1) {
                serverUrl.setText(splitedName[1]);
                serverUrl.setVisibility(View.VISIBLE);
            } else {
                serverUrl.setVisibility(View.GONE);
            }
        } else {
            ((TextView) view.findViewById(R.id.name)).setText(name);
            view.findViewById(R.id.server_url).setVisibility(View.GONE);
        }

        return view;
    }
}
