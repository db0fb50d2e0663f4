/*
 * Shows a dialog listing notification sounds from two parallel string arrays, with a check mark on
 * the one whose index is saved in LocalSettings. Picking a row moves the mark, saves its index,
 * reports its display name to an optional Callback and, for any row but the first, plays a
 * preview. The fragment holds one MediaPlayer at a time, replacing it for each preview and
 * releasing it in onDestroy.
 */
package com.jalberix.wialon_client.ui.views;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.UIUtils;

/**
 * Notification sound selector.
 */
public class SoundsDialogFragment extends AppCompatDialogFragment {

    /**
     * Both the adapter and the player are created in onCreateDialog and read by the click
     * listener.
     */
    private SoundsAdapter adapter;
    private MediaPlayer player;
    private Callback callback;

    public static SoundsDialogFragment newInstance() {
        return new SoundsDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = UIUtils.inflate(getContext(), R.layout.fragment_dialog_sounds);

        ListView soundsListView = (ListView) v.findViewById(R.id.soundsListView);

        adapter = new SoundsAdapter();
        soundsListView.setAdapter(adapter);
        soundsListView.setOnItemClickListener(new ItemClickListener());

        // Starts as an empty player so the click handler has one to stop and release.
        player = new MediaPlayer();

        return new AlertDialog.Builder(getContext())
                .setView(v)
                .create();
    }

    /**
     * Releases whichever player is current, the initial one or the last preview.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    /**
     * Rows are indexed by position: files gives the items and the count, fileNames the shown text,
     * and assignedSound is the saved position. The field initializers read settings and resources,
     * so the adapter must be built while the fragment is attached.
     */
    private class SoundsAdapter extends BaseAdapter {

        int assignedSound = LocalSettings.getNotificationSound(getActivity());
        String[] files = getResources().getStringArray(R.array.sounds_values);
        String[] fileNames = getResources().getStringArray(R.array.sounds_names);

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) UIUtils.inflateUsingConvertView(getActivity(), convertView, R.layout.item_event_filter);
            textView.setAllCaps(false);
            textView.setText(fileNames[position]);

            // Rows are recycled, so the else branch clears any mark that a reused row may still
            // carry.
            if (isAssignedSound(position)) {
                Drawable checkMark = UIUtils.tintColorMutate(getResources().getDrawable(R.drawable.apply), getResources().getColor(R.color.primary_color));
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, checkMark, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            return textView;
        }

        private boolean isAssignedSound(int position) {
            return assignedSound == position;
        }

        /**
         * Redraws all rows to move the mark, then saves the position rather than the file value.
         */
        private void updateAssigned(int position) {
            assignedSound = position;
            notifyDataSetChanged();
            LocalSettings.setNotificationSound(getActivity(), position);
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            adapter.updateAssigned(position);
            // Row 0 only reports its name; the player is left as it is and nothing plays.
            if (position == 0) {
                if (callback != null) {
                    callback.onResult(adapter.fileNames[position]);
                }
            } else {
                // A preview that is still playing is stopped, and the old player released, before
                // a new one starts.
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();

                if (callback != null) {
                    callback.onResult(adapter.fileNames[position]);
                }

                // Maps the row position to a raw sound resource and plays it with a new player,
                // which becomes the one onDestroy releases.
                int res = UIUtils.getSoundRawResource(getActivity(), position);
                player = MediaPlayer.create(getContext(), res);
                player.start();
            }
        }
    }

    /**
     * Receives the display name, from fileNames, of each picked row.
     */
    public interface Callback {
        void onResult(String soundName);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
