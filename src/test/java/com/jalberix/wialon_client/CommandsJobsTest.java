/*
 * Robolectric tests of the unit commands screens, driven the way a user would drive them.
 * tapCommands swipes a unit's row open and taps its commands action, openCommands waits for the
 * command rows, and tap sends real touch events so that a blocked row's splash can swallow them.
 * Each test logs in through AppTestBase, then checks what the server fixture last received,
 * through server.getLastCommand and server.getUploadedFiles. The form helpers find fields by
 * position: each field is a ViewGroup whose child 1 is the input and whose last child is the error
 * line, so the tests depend on the form's field order. leave presses back while a request is still
 * being answered, to check that late replies land harmlessly.
 */
package com.jalberix.wialon_client;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalberix.wialon_client.ui.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.bartwell.exfilepicker.ExFilePicker;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommandsJobsTest extends AppTestBase {

    @Test
    public void theCommandListShowsTheUnitsCommandsAndBlocksUnsupportedOnes() throws Exception {
        MainActivity main = logIn();
        ListView list = openCommands(main, "Truck 01");
        screenshot(main, "commands-list");
        List<String> names = new ArrayList<>();
        // getCount includes the list's footer rows, so subtracting getFooterViewsCount leaves only
        // the commands. Reading getChildAt(i) by adapter index works only while the list is at its
        // top with every row laid out.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            names.add(text(list.getChildAt(i), R.id.name));
        // The assertion fixes both which commands the unit has and the order they appear in on
        // screen.
        assertEquals(List.of("Block engine", "Configure tracker", "Query position", "Raw JSON", "Send message"), names);
        // Both unsupported rows show their error mark and carry a clickable splash over the row,
        // which is what stops the taps further down.
        for (String blocked : new String[]{"Query position", "Raw JSON"}) {
            View row = row(list, blocked);
            assertEquals(View.VISIBLE, row.findViewById(R.id.error).getVisibility());
            assertTrue(row.findViewById(R.id.splash).isClickable());
        }
        assertEquals(View.GONE, row(list, "Send message").findViewById(R.id.error).getVisibility());
        // noParamsIcons marks a command that is sent on tap with no form; Send message opens a
        // form, so its mark is gone.
        assertEquals(View.VISIBLE, row(list, "Block engine").findViewById(R.id.noParamsIcons).getVisibility());
        assertEquals(View.GONE, row(list, "Send message").findViewById(R.id.noParamsIcons).getVisibility());
        // String.valueOf turns the snapshot into text, so a null last command compares as "null"
        // instead of throwing.
        String lastSent = String.valueOf(server.getLastCommand());
        tap(list, "Raw JSON");
        tap(list, "Query position");
        // Tapping the blocked rows must neither leave the list nor send anything: the last command
        // stays the one taken before the taps.
        assertTrue(list.isShown());
        assertEquals(lastSent, String.valueOf(server.getLastCommand()));
    }

    @Test
    public void aCommandWithoutParamsIsSentAtOnceAndAnAccessDenialIsShown() throws Exception {
        MainActivity main = logIn();
        tap(openCommands(main, "Truck 01"), "Block engine");
        // waitForToast polls until the success toast is the latest one, so the reply has been
        // handled before the server's record is read.
        waitForToast(main.getString(R.string.commands_sent_success));
        JsonObject sent = server.getLastCommand();
        // 201 is Truck 01's item id on the server.
        assertEquals(201, sent.get("itemId").getAsLong());
        assertEquals("block_engine", sent.get("commandType").getAsString());

        // Back to the units list, and idle so the fragment change is done before the next swipe.
        main.onBackPressed();
        idle();
        tap(openCommands(main, "Van 02"), "Block engine");
        waitForToast(main.getString(R.string.access_denied));
        // After the denial, the server's last command is still item 201's, so nothing for Van 02
        // was recorded as sent.
        assertEquals(201, server.getLastCommand().get("itemId").getAsLong());
    }

    @Test
    public void theFormValidatesItsFieldsUploadsTheFileAndSendsTheJoinedValues() throws Exception {
        // The controller is kept so that the activity can be paused, stopped and restarted around
        // the file picker later on.
        ActivityController<MainActivity> controller = logInKeepingController();
        MainActivity main = controller.get();
        ListView list = openCommands(main, "Truck 01");
        tap(list, "Send message");
        ViewGroup form = form(main);
        EditText message = find(form.getChildAt(0), EditText.class);
        View send = main.findViewById(R.id.submitButton);
        // Sending with the message empty puts the empty-field error on field 0 and sends nothing.
        send.performClick();
        assertEquals(main.getString(R.string.commands_error_empty_field), error(form.getChildAt(0)));
        // 101 NUL chars, each replaced by 'a', give a 101-char message: one over the 100-char
        // limit named in the error text.
        message.setText(new String(new char[101]).replace('\0', 'a'));
        send.performClick();
        assertEquals(main.getString(R.string.commands_error_max_length, "100"), error(form.getChildAt(0)));
        message.setText("Hello");
        send.performClick();
        waitForToast(main.getString(R.string.commands_sent_success));
        assertEquals("Hello", server.getLastCommand().get("param").getAsString());

        // The list is fetched from the activity again before tapping the next command.
        tap(list = (ListView) main.findViewById(R.id.commandsListView), "Configure tracker");
        form = form(main);
        send = main.findViewById(R.id.submitButton);
        // Configure tracker's setup: a spinner choice in field 0, a tap in field 2's input, two
        // taps in field 3's group and 300 as the speed in field 5.
        find(form.getChildAt(0), Spinner.class).setSelection(1);
        ((ViewGroup) input(form, 2)).getChildAt(2).performClick();
        ViewGroup inputs = (ViewGroup) input(form, 3);
        inputs.getChildAt(0).performClick();
        inputs.getChildAt(2).performClick();
        EditText speed = find(form.getChildAt(5), EditText.class);
        speed.setText("300");
        send.performClick();
        // Field 4, the file, has not been picked yet, so it carries the empty-field error.
        assertEquals(main.getString(R.string.commands_error_empty_field), error(form.getChildAt(4)));

        // A real file in a temp directory, because the form reads the picked file and uploads its
        // bytes.
        File dir = Files.createTempDirectory("picked").toFile();
        Files.write(new File(dir, "x.cfg").toPath(), "speed=120".getBytes());
        // Tapping the file field starts ExFilePickerActivity for a result; the shadow records the
        // intent instead of opening it.
        input(form, 4).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity", picker.intent.getComponent().getClassName());
        // The picker covers the form, then hands back its result as ExFilePickerResult.getFromIntent reads it.
        controller.pause().stop();
        // The directory path ends in '/', so the picked name joins it as dir/x.cfg, which is what
        // the field then shows.
        Intent result = new Intent().putExtra(ExFilePicker.EXTRA_RESULT,
                new ExFilePickerResult(dir.getPath() + "/", Collections.singletonList("x.cfg")));
        // The result is delivered between restart and resume, the order in which Android hands a
        // returning activity its result.
        controller.restart();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, result);
        controller.resume();
        assertEquals(dir.getPath() + "/x.cfg", ((TextView) input(form, 4)).getText().toString());
        send.performClick();
        // 300 lies outside the 0.0 to 250.0 bounds named in the error, so the send is refused at
        // field 5.
        assertEquals(main.getString(R.string.commands_error_out_of_bounds, "0.0", "250.0"), error(form.getChildAt(5)));

        speed.setText("120");
        // A picked file since gone fails the send; sent again with the file back, the command has every value.
        new File(dir, "x.cfg").delete();
        send.performClick();
        Files.write(new File(dir, "x.cfg").toPath(), "speed=120".getBytes());
        // A second of idle lets the failed send settle before the retry.
        idle(1000);
        screenshot(main, "commands-form");
        send.performClick();
        waitForToast(main.getString(R.string.commands_sent_success));
        // Six values, one per field in form order, joined by '|'. The file field sends the
        // upload's server path, cmd_files/x.cfg, not the local one.
        assertEquals("1|1|300|1,3|cmd_files/x.cfg|120", server.getLastCommand().get("param").getAsString());
        // The upload is keyed by item id and server path (201 being Truck 01) and holds the bytes
        // written back before the retry.
        assertArrayEquals("speed=120".getBytes(), server.getUploadedFiles().get("201:cmd_files/x.cfg"));
    }

    @Test
    public void leavingAScreenBeforeTheServerRepliesKeepsTheAppRunning() throws Exception {
        MainActivity main = logIn();
        // Van 02's commands are opened and left at once, so the reply for the list arrives after
        // its screen is gone.
        tapCommands(main, "Van 02");
        leave(main);
        ListView list = openCommands(main, "Truck 01");
        // The same with a form: submit, then go back while the send's reply is pending.
        tap(list, "Send message");
        find(form(main).getChildAt(0), EditText.class).setText("Hi");
        main.findViewById(R.id.submitButton).performClick();
        leave(main);
        // After back, the commands list shows again, and a fresh lookup gets its ListView.
        list = (ListView) main.findViewById(R.id.commandsListView);
        // performItemClick sends Block engine at once, with its row handed in at position 0 and id
        // 0.
        list.performItemClick(row(list, "Block engine"), 0, 0);
        leave(main);
        // Even after the last leave the command reached the server, and the app ended on the units
        // list.
        assertEquals("block_engine", server.getLastCommand().get("commandType").getAsString());
        assertTrue(main.findViewById(R.id.list).isShown());
    }

    /** Back once the server's reply is in, before the main looper runs it. */
    private static void leave(MainActivity main) throws Exception {
        // Finishing any pending fragment change first makes back pop the screen just opened, not
        // race it.
        main.getFragmentManager().executePendingTransactions();
        // Sleeping on the test thread gives the reply time to arrive while no main-looper work
        // runs.
        Thread.sleep(1000);
        main.onBackPressed();
        // Pop the screen now, then idle so the reply's queued callback runs against a screen that
        // is already gone.
        main.getFragmentManager().executePendingTransactions();
        idle();
    }

    private static ListView openCommands(MainActivity main, String unitName) throws Exception {
        tapCommands(main, unitName);
        idle();
        final ListView commands = (ListView) main.findViewById(R.id.commandsListView);
        // Waits until both the adapter and the laid-out list hold more than one row, so that row
        // lookups through getChildAt find the commands.
        waitFor("the commands list", new Callable<Boolean>() {
            public Boolean call() {
                return commands.getAdapter().getCount() > 1 && commands.getChildCount() > 1;
            }
        });
        return commands;
    }

    /** Swipes the unit's row open and taps its commands action. */
    private static void tapCommands(MainActivity main, String unitName) {
        final ListView units = (ListView) main.findViewById(R.id.list);
        // position stays -1 when no unit has this name, and when several match, the last one wins.
        int position = -1;
        for (int i = 0; i < units.getAdapter().getCount(); i++)
            if (unitName.equals(((com.wialon.item.Unit) units.getAdapter().getItem(i)).getName()))
                position = i;
        // Converts the adapter position to a child index; for -1 or an off-screen row, getChildAt
        // gives null.
        View row = units.getChildAt(position - units.getFirstVisiblePosition());
        swipeLeft(units, row);
        row.findViewById(R.id.commands).performClick();
    }

    private static ViewGroup form(MainActivity main) {
        // Scoping the search to main_content_container picks the form shown in that container.
        return (ViewGroup) main.findViewById(R.id.main_content_container).findViewById(R.id.container);
    }

    /** A field's error line, its last child, while shown. */
    private static String error(View field) {
        TextView line = (TextView) ((ViewGroup) field).getChildAt(((ViewGroup) field).getChildCount() - 1);
        // A hidden error line gives null, so asserting a message fails when no error is shown.
        return line.getVisibility() == View.VISIBLE ? line.getText().toString() : null;
    }

    /** A field's input: the field is its label, the input and the error line. */
    private static View input(ViewGroup form, int field) {
        return ((ViewGroup) form.getChildAt(field)).getChildAt(1);
    }

    private static View row(ListView list, String name) {
        // Only laid-out children are searched, and rows without a name view are skipped.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.name) != null && name.equals(text(list.getChildAt(i), R.id.name)))
                return list.getChildAt(i);
        // A missing row fails the test at once and names the row.
        throw new AssertionError("no row " + name);
    }

    /** A finger's tap on the row: a blocked row's splash takes it. */
    private static void tap(ListView list, String name) {
        View row = row(list, name);
        // The touch point is the row's centre in list coordinates: half its width across, and its
        // top plus half its height down.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Real touch events, not performItemClick, so that the list's own touch handling, and any
        // clickable splash over a blocked row, get to take the tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 50 ms between down and up keeps it a tap, and 300 ms of idle afterwards lets the
        // click and any screen change run.
        idle(50);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    private static void waitForToast(final String text) throws Exception {
        waitFor("the toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast counts: a matching toast followed by another one does not
                // end the wait.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
