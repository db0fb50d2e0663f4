/*
 * Lists the commands available for one unit, lets the user send a command or open a form for it,
 * and marks commands that are waiting for a reply. setContent finds the unit from the fragment
 * arguments, then either reuses the fields already held on the instance or asks the session for
 * the command descriptions. CommandsResponseHandler stores the reply JSON, the unit's commands and
 * two sets of command types, then fills the adapter on the UI thread. A tap goes through
 * CommandsItemClickListener to a form or to a remote command, and SendCommandResponseHandler later
 * clears that command's pending state. While the fragment is resumed, a listener on the unit's
 * changeCommands event rebuilds the list.
 */
package com.jalberix.wialon_client.ui.commands;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Command;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UnitCommandsFragment extends BaseHeaderFragment {
    private static final String LOG_TAG = UnitCommandsFragment.class.getName();
    /**
     * The key is built from the Class object's string form, so it includes the full class name; it
     * only has to match between create and getUnit.
     */
    private static final String ARG_UNIT_ID = UnitCommandsFragment.class + ".arg_unit_id";
    /**
     * Compared with the error code passed to CommandsResponseHandler.onFailure.
     */
    private static final int ERROR_INVALID_INPUT = 4;
    /**
     * Compared with the error code passed to SendCommandResponseHandler.onFailure.
     */
    private static final int ERROR_ACCESS_DENIED = 7;

    private Unit unit;
    private ListView commandsListView;
    private CommandsAdapter adapter;
    private View progressBar;
    private TextView errorView;
    /**
     * Raw reply of the command-list request; FormUtils reads templates and command types from it,
     * and setContent treats it as the cache marker.
     */
    private String jsonResponse;
    private EventHandler changeCommandsEventHandler = new ChangeCommandsEventHandler();
    private List<Command> commands;
    /**
     * Types shown as usable; a command whose type is missing gets the error mark and a clickable
     * splash over its row.
     */
    private Set<String> supportedCommandTypes = new HashSet<String>();
    /**
     * Types that open a form instead of being sent, but only when the command has no preset
     * params.
     */
    private Set<String> commandTypesWithUi = new HashSet<String>();

    /**
     * The unit id travels in the arguments so that getUnit can read it back whenever the view is
     * built.
     */
    public static Fragment create(long unitId) {
        Bundle args = new Bundle();
        args.putLong(ARG_UNIT_ID, unitId);
        Fragment fragment = new UnitCommandsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected HeaderType getHeaderType() {
        return HeaderType.BACK_TITLE;
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_commands, null, false);
        setTitle(R.string.commands);
        commandsListView = (ListView) view.findViewById(R.id.commandsListView);
        // No header view is added, so the position a click listener receives is also the adapter
        // position.
        commandsListView.setAdapter(adapter = new CommandsAdapter());
        commandsListView.setOnItemClickListener(new CommandsItemClickListener());
        commandsListView.addFooterView(new View(getActivity()), null, true);
        progressBar = view.findViewById(R.id.progress);
        errorView = (TextView) view.findViewById(R.id.error);

        // If the unit can't be found, the error view is shown and no request starts; unit stays
        // null, so onResume and onPause skip the listener.
        try {
            unit = getUnit();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Can't display commands list", e);
            showError(R.string.commands_error_not_available);
            return view;
        }

        //use a cached data if exists
        if (TextUtils.isEmpty(jsonResponse) || supportedCommandTypes == null
                || commandTypesWithUi == null || commands == null) {
            Locale locale = getResources().getConfiguration().locale;
            // The request carries the device's language code; the handler runs once the reply or a
            // failure arrives.
            Session.getInstance().getHwCommands(unit.getId(), locale.getLanguage(), new CommandsResponseHandler());
            showHideProgress(true);
        } else {
            initAdapter();
        }
        return view;
    }

    private void initAdapter () {
        adapter.setCommands(commands);
    }

    private Unit getUnit() {
        long unitId = getArguments().getLong(ARG_UNIT_ID);
        Item item = Session.getInstance().getItem(unitId);
        if (item == null || (!(item instanceof Unit))) {
            throw new IllegalStateException("The unit is null");
        }
        return (Unit) item;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (unit != null) {
            unit.addListener(changeCommandsEventHandler, Unit.events.changeCommands);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (unit != null) {
            unit.removeListener(changeCommandsEventHandler, Unit.events.changeCommands);
        }
    }

    /**
     * Clears any old error, then cross-fades the list and the spinner: for show=true the list goes
     * GONE towards alpha 0 and the spinner VISIBLE towards alpha 1; show=false does the reverse.
     */
    private void showHideProgress(final boolean show) {
        UIUtils.setVisibility(false, errorView);
        animateShowHideProgress(commandsListView, show ? View.GONE : View.VISIBLE, show ? 0f : 1f);
        animateShowHideProgress(progressBar, show ? View.VISIBLE : View.GONE, show ? 1f : 0f);
    }

    /**
     * Visibility is set at once and again in onAnimationEnd so the final state holds once the fade
     * finishes; setting a listener replaces any earlier one on the same view's animator.
     */
    private void animateShowHideProgress(final View view, final int visibility, final float alpha) {
        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        view.setVisibility(visibility);
        view.animate()
                .setDuration(shortAnimTime)
                .alpha(alpha)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(visibility);
                    }
                });
    }

    private void showItemSplash(View splash, boolean show) {
        splash.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class CommandsItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // Example: a type listed in commandTypesWithUi with empty params opens the form; the
            // same type with params already set, or any type not in that set, is sent straight
            // away.
            Command command = (Command) adapter.getItem(position);
            if (commandTypesWithUi.contains(command.getCommandType())
                    && TextUtils.isEmpty(command.getParams())) {
                showFormFragment(command);
            } else {
                executeCommand(command, view);
            }
        }
    }

    private void showFormFragment(Command command) {
        // The template is looked up by command type in the stored reply, so this needs
        // jsonResponse to be filled, which is true once the list is shown.
        String template = FormUtils.findTemplate(command.getCommandType(), jsonResponse);
        // The host activity must be a MainActivity, because of the cast below.
        Fragment fragment = FormFragment.create(command.getName(), unit, template);
        ((MainActivity) getActivity()).switchContent(fragment, true);
    }

    private void executeCommand(Command command, final View view) {
        //prevent sending the same command again while it is pending
        if (!adapter.isCommandSubmitted(command)) {
            adapter.addSubmittedCommand(command);
            // Null or empty params are both sent as an empty string.
            String params = TextUtils.isEmpty(command.getParams()) ? "" : command.getParams();
            unit.remoteCommand(command.getName(), "", params, 60, 0L,
                    new SendCommandResponseHandler(command));
            // The tapped row is updated directly rather than through notifyDataSetChanged; getView
            // shows the same state later from submittedCommands.
            showItemProgress(view, true);
            showItemSplash(view.findViewById(R.id.splash), true);
        }
    }

    private void showItemProgress(View container, boolean show) {
        // The spinner is hidden with INVISIBLE, so it keeps its space in the layout, while the
        // execute icon uses GONE.
        container.findViewById(R.id.executeIcon).setVisibility(show ? View.GONE : View.VISIBLE);
        container.findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private class CommandsAdapter extends BaseAdapter {

        /**
         * Holds its own copy of the list, so later changes to the fragment's list don't reach the
         * adapter until setCommands runs again.
         */
        private final List<Command> commands = new ArrayList<Command>();
        /**
         * Not cleared by setCommands, so a command that is still pending stays marked after the
         * list is reloaded, as long as it compares equal.
         */
        private final Set<Command> submittedCommands = new HashSet<Command>();

        public void setCommands(List<Command> commands) {
            this.commands.clear();
            this.commands.addAll(commands);
            notifyDataSetChanged();
        }

        /**
         * Linear search by equals; returns -1 when the command is no longer in the list.
         */
        public int getPositionByCommand(Command command) {
            int position = -1;
            for (int i = 0; i < commands.size(); i++) {
                if (command.equals(commands.get(i))) {
                    position = i;
                    break;
                }
            }
            return position;
        }

        public boolean isCommandSubmitted(Command command) {
            return submittedCommands.contains(command);
        }

        public void addSubmittedCommand(Command command) {
            submittedCommands.add(command);
        }

        public void removeSubmittedCommand(Command command) {
            if (submittedCommands.contains(command)) {
                submittedCommands.remove(command);
            }
        }

        @Override
        public int getCount() {
            return commands.size();
        }

        @Override
        public Object getItem(int position) {
            return commands.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they don't stay fixed when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = UIUtils.inflateUsingConvertView(parent.getContext(), convertView,
                    R.layout.item_command);
            // A ViewHolder is attached only to a freshly inflated row, so a recycled convertView
            // is expected to carry one already.
            if (convertView == null) {
                view.setTag(new ViewHolder(view));
            }

            Command cmd = commands.get(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            // The fourth argument is true when a tap would send the command directly: its type has
            // no form, or params are preset.
            holder.bind(
                    cmd.getName(),
                    cmd.getIconUrl(),
                    supportedCommandTypes.contains(cmd.getCommandType()),
                    !commandTypesWithUi.contains(cmd.getCommandType())
                            || !TextUtils.isEmpty(cmd.getParams()),
                    submittedCommands.contains(cmd)
            );
            return view;
        }

        private class ViewHolder {
            final ImageView iconImageView;
            final TextView nameTextView;
            final View error;
            final View splash;
            final View noParamsIcons;
            final View progress;
            final View executeIcon;

            ViewHolder(View view) {
                iconImageView = (ImageView) view.findViewById(R.id.icon);
                nameTextView = (TextView) view.findViewById(R.id.name);
                error = view.findViewById(R.id.error);
                splash = view.findViewById(R.id.splash);
                noParamsIcons = view.findViewById(R.id.noParamsIcons);
                progress = view.findViewById(R.id.progress);
                executeIcon = view.findViewById(R.id.executeIcon);
            }

            /**
             * The splash covers a row that is unsupported or pending, but it is clickable only
             * when unsupported, so it takes the taps only in that case; repeat taps on a pending
             * row are stopped by executeCommand.
             */
            void bind(String name, String icon, boolean supported, boolean noParams, boolean submitted) {
                nameTextView.setText(name);
                noParamsIcons.setVisibility(noParams ? View.VISIBLE : View.GONE);
                error.setVisibility(supported ? View.GONE : View.VISIBLE);
                showItemSplash(splash, !supported || submitted);
                executeIcon.setVisibility(submitted ? View.GONE : View.VISIBLE);
                progress.findViewById(R.id.progress).setVisibility(submitted ? View.VISIBLE : View.INVISIBLE);
                splash.setFocusable(!supported);
                splash.setClickable(!supported);
            }
        }
    }

    private boolean isVisibleListViewItem(int position) {
        int first = commandsListView.getFirstVisiblePosition();
        int last = commandsListView.getLastVisiblePosition();
        // Both ends are inclusive, matching the ListView's first and last visible positions.
        return position >= first && position <= last;
    }

    /**
     * Returns the row view only while it is on screen. Example: first visible 5, command at
     * position 7 gives child index 2; positions outside the range, or -1, give null.
     */
    public View getListViewItem(Command command) {
        int position = adapter.getPositionByCommand(command);
        return position != -1 && isVisibleListViewItem(position)
                ? commandsListView.getChildAt(position - commandsListView.getFirstVisiblePosition())
                : null;
    }

    private void showError(int stringId) {
        // The list and spinner are hidden together so that only the message stays on screen.
        UIUtils.setVisibility(false, commandsListView, progressBar);
        UIUtils.setVisibility(true, errorView);
        errorView.setText(stringId);
    }

    //region Handlers
    private class CommandsResponseHandler extends ResponseHandler {

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            // The command list comes from the unit itself; the reply is only used to sort the
            // types into the two sets and to find form templates.
            List<Command> commands = UnitUtils.getAvailableCommands(unit);
            supportedCommandTypes = FormUtils.getSupportedCommandTypes(commands, response);
            commandTypesWithUi = FormUtils.getCommandTypesWithUi(commands, response);

            // The fields are set before posting, so setContent's cache check can see them even if
            // the view is rebuilt before the runnable runs.
            jsonResponse = response;
            UnitCommandsFragment.this.commands = commands;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reply can arrive after the screen was left; a detached fragment has no
                    // resources to animate with.
                    if (!isAdded()) return;
                    showHideProgress(false);
                    initAdapter();
                }
            });
        }

        @Override
        public void onFailure(final int errorCode, Throwable error) {
            super.onFailure(errorCode, error);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    showHideProgress(false);
                    // Invalid input and the default case give the same message; only code 6 with
                    // no network gives the no-connection text.
                    if (errorCode == ERROR_INVALID_INPUT) {
                        showError(R.string.commands_error_not_available);
                    } else if (errorCode == 6
                            && !LoginActivity.isNetworkAvailable(getActivity())) {
                        showError(R.string.no_connection);
                    } else {
                        showError(R.string.commands_error_not_available);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the list when the unit reports a change to its commands, on the UI thread, while
     * the fragment is attached.
     */
    private class ChangeCommandsEventHandler implements EventHandler {

        @Override
        public void onEvent(Enum event, Object object, final Object oldData, Object newData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && unit != null) {
                        commands = UnitUtils.getAvailableCommands(unit);
                        // With no reply yet, the old type sets are kept, so new commands are shown
                        // against the previous sets.
                        if (jsonResponse != null) {
                            supportedCommandTypes = FormUtils.getSupportedCommandTypes(commands, jsonResponse);
                            commandTypesWithUi = FormUtils.getCommandTypesWithUi(commands, jsonResponse);
                        }
                        initAdapter();
                    }
                }
            });
        }
    }

    private class SendCommandResponseHandler extends ResponseHandler {

        /**
         * Kept so the reply can find the command's row and clear its pending mark.
         */
        private final Command submittedCommand;

        SendCommandResponseHandler(Command submittedCommand) {
            this.submittedCommand = submittedCommand;
        }

        @Override
        public void onSuccess(String s) {
            super.onSuccess(s);
            // The spinner is cleared on the UI thread before the toast, whether or not the row is
            // still visible.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Nothing is shown once the user has left the screen before the reply.
                    if (!isAdded()) return;
                    hideProgressBar();
                    UIUtils.showToast(getActivity(), getString(R.string.commands_sent_success));
                }
            });
        }

        @Override
        public void onFailure(final int errorCode, Throwable error) {
            super.onFailure(errorCode, error);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    hideProgressBar();
                    if (errorCode == ERROR_ACCESS_DENIED) {
                        UIUtils.showError(getActivity(), getResources().getString(R.string.access_denied));
                    } else {
                        UIUtils.showError(getActivity(), getString(R.string.commands_error_common));
                    }
                }
            });
        }

        /**
         * Resets the row only if it is on screen, but always removes the command from the pending
         * set, so a row scrolled out of view is drawn normally the next time getView binds it.
         */
        private void hideProgressBar() {
            View listViewItem = getListViewItem(submittedCommand);
            if (listViewItem != null) {
                showItemSplash(listViewItem.findViewById(R.id.splash), false);
                showItemProgress(listViewItem, false);
            }
            adapter.removeSubmittedCommand(submittedCommand);
        }
    }

    //endregion
}
