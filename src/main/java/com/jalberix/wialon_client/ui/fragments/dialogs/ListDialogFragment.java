/*
 * Shows a titled list of strings as a dialog and reports which row was tapped. The static show
 * method replaces any earlier copy, passes the title and values as arguments, and keeps the
 * listener on the new instance. onCreateView reads the arguments back into the header and a list
 * adapter.
 */
package com.jalberix.wialon_client.ui.fragments.dialogs;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;

public class ListDialogFragment extends DialogFragment {
    /**
     * Set by show() on its own instance. It is not saved with the fragment's state, so a dialog
     * recreated on rotation or restore has none and a tap only closes it.
     */
    private ListDialogListener mListDialogListener;

    public static void show(
            FragmentManager fragmentManager,
            String headerTitle,
            String[] values,
            ListDialogListener listener) {

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Lookup and show use the class name as tag, so a second show replaces the first. The old
        // dialog is removed in the same transaction that shows the new one.
        Fragment prev = fragmentManager.findFragmentByTag(ListDialogFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }
        // Being on the back stack, pressing back pops this transaction and closes the dialog.
        ft.addToBackStack(null);
        ListDialogFragment newFragment = new ListDialogFragment();
        newFragment.mListDialogListener = listener;

        Bundle args = new Bundle();
        args.putString("header", headerTitle);
        args.putStringArray("values", values);
        newFragment.setArguments(args);

        newFragment.show(ft, ListDialogFragment.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_list_fragment, container, false);
        TextView header = (TextView) rootView.findViewById(R.id.header);
        ListView listView = (ListView) rootView.findViewById(R.id.dialog_list);

        // Relies on the arguments that show() sets.
        Bundle bundle = getArguments();
        String headerTitle = bundle.getString("header");
        String[] values = bundle.getStringArray("values");

        header.setText(headerTitle);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_dialog_list, values);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes into the values array, so tapping the third row reports 2. The
                // dialog closes after every tap, with or without a listener.
                if (mListDialogListener != null) {
                    mListDialogListener.onListItemSelected(position);
                }
                dismiss();
            }
        });

        return rootView;
    }

    public interface ListDialogListener {
        void onListItemSelected(int position);
    }
}
