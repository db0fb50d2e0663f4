/*
 * Stores notifications in a local SQLite table and serves them per user id and server hash. One
 * app-wide instance comes from getInstance, which opens the database, lets SQLiteOpenHelper create
 * or upgrade the schema, and once per shared-preferences flag makes sure the name column exists,
 * filling it from each row's params. Inserts trim that user's rows to the 2000 newest and then
 * call the registered observers. Reads return cursors or Notification arrays, newest first, with
 * -1 meaning "no limit" or "any unit". Read state is bit 1 of the flags column, set by
 * markAsReadNotifications.
 */
package com.jalberix.wialon_client.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.core.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no database handle of its own: each method fetches one from SQLiteOpenHelper through
 * getReadableDatabase or getWritableDatabase. The observer list is the only other shared state.
 */
public class NotificationsDbHelper extends SQLiteOpenHelper {
    /* Error reporting */
    private static final String TAG = NotificationsDbHelper.class.getName();

    /* Singleton instance */
    private static NotificationsDbHelper mInstance = null;
    
    /* SharedPreferences */
    private static final String SHARED_PREF_CHECKED_KEY = "shared_pref_checked_key";

    /* Columns and flags */
    public static final String TABLE_NOTIFICATIONS = "notifications";
    /**
     * Android's CursorAdapter requires a column named "_id", so cursors returned from here can
     * feed such adapters directly.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_UNIT_ID = "unit_id";
    /**
     * Compared against Unix seconds in clearOutOfDateNotifications and used as the newest-first
     * sort key by every query.
     */
    public static final String COLUMN_TIME = "time";
    /**
     * Bit mask; only FLAG_IS_READ is defined or tested in this class.
     */
    public static final String COLUMN_FLAGS = "flags";
    public static final String COLUMN_PARAMS = "params";
    public static final String COLUMN_CUSTOM_PARAMS = "custom_params";
    /**
     * Every per-user query also filters on this value, so one user id under two hashes keeps two
     * separate lists and two separate 2000-row caps.
     */
    public static final String COLUMN_SERVER_HASH = "server_hash";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_NOTIFICATION_NAME = "notification_name";

    /**
     * Unread rows are those where (flags & 1) = 0; for example flags 6 counts as unread and flags
     * 7 as read.
     */
    private static final long FLAG_IS_READ = 1;

    /* Database */
    private static final String DB_NAME = "notifications.bin";
    /**
     * Raising this runs onUpgrade, which has branches only for reaching versions 2 and 3.
     */
    private static final int DB_VERSION = 3;
    /**
     * New installs get the full current schema here, including server_hash and notification_name,
     * so the ALTER statements in onUpgrade only touch databases created by older versions.
     */
    private static final String DB_CREATE =
        "CREATE TABLE " + TABLE_NOTIFICATIONS + "(" + COLUMN_ID +
            " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_USER_ID + " INTEGER, " +
            COLUMN_UNIT_ID + " INTEGER, " + COLUMN_TIME + " INTEGER, " + COLUMN_FLAGS +
            " INTEGER DEFAULT 0, " + COLUMN_PARAMS + " TEXT, " + COLUMN_CUSTOM_PARAMS +
            " TEXT, " + COLUMN_SERVER_HASH + " INTEGER DEFAULT 0, " + COLUMN_TEXT +
            " TEXT, " + COLUMN_NOTIFICATION_NAME + " TEXT);";

    /**
     * The order here does not matter to cursorToNotifications, which looks up each column by name.
     */
    public static final String[] COLUMNS = {
        COLUMN_ID, 
        COLUMN_TIME, 
        COLUMN_USER_ID, 
        COLUMN_UNIT_ID, 
        COLUMN_FLAGS, 
        COLUMN_PARAMS, 
        COLUMN_CUSTOM_PARAMS, 
        COLUMN_TEXT,
        COLUMN_SERVER_HASH,
        COLUMN_NOTIFICATION_NAME,
    };

    /* Observers */
    private final List<NotificationsObserver> mObservers = new ArrayList<NotificationsObserver>();

    /**
     * This class is designed as singleton. The {@link NotificationsDbHelper#getInstance(Context)} method
     * returns app-wide instance of {@link NotificationsDbHelper}. If instance does not exist it will be
     * created.
     * @param ctx Application context.
     * @return  App-wide instance of {@link NotificationsDbHelper}.
     */
    public static NotificationsDbHelper getInstance(Context ctx) {
        /* Create singleton if it does not exist yet */
        if (mInstance == null) {
            // Holding the application context instead of the caller's context lets the singleton
            // outlive whichever component first asked for it.
            mInstance = new NotificationsDbHelper(ctx.getApplicationContext());

            /* Add the notification name column once if the table lacks it */
            SharedPreferences sp =
                ctx.getSharedPreferences(Constants.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            
            // The probe below runs only until the flag is first written; after that, no launch
            // ever checks the schema again.
            if (!sp.getBoolean(SHARED_PREF_CHECKED_KEY, false)) {
                // Opening the database here runs onCreate or onUpgrade first. A database just
                // upgraded to version 3 therefore already has the column, and the ALTER below is
                // skipped.
                SQLiteDatabase db = mInstance.getReadableDatabase();
                if (!mInstance.isNotificationNameColumnExists(db)) {
                    db.execSQL("ALTER TABLE " + TABLE_NOTIFICATIONS + " ADD COLUMN " +
                        COLUMN_NOTIFICATION_NAME + " TEXT");
                    // Rows that existed before the column was added get names derived from their
                    // params, the same way onUpgrade does it.
                    mInstance.updateNotificationNames(db);
                }
                // The flag is written whether or not the column had to be added; apply() saves it
                // asynchronously.
                sp.edit().putBoolean(SHARED_PREF_CHECKED_KEY, true).apply();
            }
        }

        return mInstance;
    }

    /**
     * Constructs app-wide instance of {@link com.jalberix.wialon_client.db.NotificationsDbHelper}. This
     * method is designed to prevent creating additional instances of
     * {@link com.jalberix.wialon_client.db.NotificationsDbHelper}.
     * @param ctx   Application context.
     */
    private NotificationsDbHelper(Context ctx) {
        // Passing a null cursor factory gives SQLite's default cursors.
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    /**
     * Register listener for database changes.
     * @param observer  Observer to register.
     */
    public void addObserver(NotificationsObserver observer) {
        // The same lock is held while observers are called in insertNotification and
        // markAsReadNotifications, so changes from other threads wait until a dispatch finishes.
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    /**
     * Remove database listener.
     * @param observer  Observer to remove.
     */
    public void removeObserver(NotificationsObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * Clear list of registered observers.
     */
    public void clearObservers() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    /**
     * Runs only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) { db.execSQL(DB_CREATE); }

    @Override
    public void onUpgrade(
            SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
        // From version 1 to 3 both blocks run, first adding server_hash and then
        // notification_name; from 2 to 3 only the second block runs.
        if (((newVersion == 2) || (newVersion == 3)) && (oldVersion == 1)) {
            db.execSQL("ALTER TABLE " + TABLE_NOTIFICATIONS + " ADD COLUMN " +
                COLUMN_SERVER_HASH + " INTEGER DEFAULT 0");
        }
        if ((newVersion == 3) && ((oldVersion == 2) || (oldVersion == 1))) {
            db.execSQL("ALTER TABLE " + TABLE_NOTIFICATIONS + " ADD COLUMN " +
                COLUMN_NOTIFICATION_NAME + " TEXT");
            // Called inside the upgrade, so it uses the db passed in rather than reopening the
            // database.
            updateNotificationNames(db);
        }
    }

    /**
     * Put notification to database. This method notifies observers about database changing that
     * new notification is presented.
     * @param unitId                    Unique unit id that triggered notification.
     * @param text                      Text of notification.
     * @param parameters                Parameters of notification.
     * @param customParameters          Custom parameters of notification.
     * @param time                      Time of notification trigger.
     * @return                          True if insertion was successful, false otherwise.
     */
    public boolean insertNotification(
            int serverHash,
            Long userId,
            Long unitId,
            String text,
            String parameters,
            String customParameters,
            String notificationName,
            long time) {

        // A null userId or unitId is stored as SQL NULL.
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_UNIT_ID, unitId);
        values.put(COLUMN_PARAMS, parameters);
        values.put(COLUMN_TEXT, text);
        values.put(COLUMN_SERVER_HASH, serverHash);
        values.put(COLUMN_CUSTOM_PARAMS, customParameters);
        values.put(COLUMN_TIME, time);
        values.put(COLUMN_NOTIFICATION_NAME, notificationName);
        
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert(TABLE_NOTIFICATIONS, "null", values);
        // Runs after the insert, so the new row counts toward the 2000-row cap and can survive it.
        // A row without a user belongs to no user's list.
        if (userId != null)
            clearMoreThanAllowedNotifications(serverHash, userId);

        synchronized(mObservers) {
            for (NotificationsObserver observer: mObservers) {
                observer.onChange();
                // Also called when the insert failed, in which case id is -1.
                observer.onNew(id);
            }
        }

        // SQLiteDatabase.insert returns -1 on error, which this turns into false.
        return id != -1;
    }
    
    /**
     * Writes back only the notification_name column, matched by id; the object's other fields are
     * ignored.
     */
    private void updateNotification(SQLiteDatabase db, Notification notification) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NOTIFICATION_NAME, notification.notificationName);
        
        db.update(TABLE_NOTIFICATIONS, values, COLUMN_ID + "=?", new String[] {
            String.valueOf(notification.id)
        });
    }

    public void clearOutOfDateNotifications() {
        // Deletes nothing unless Session.getInstance().getServerTime() returns a positive value.
        if (Session.getInstance().getServerTime() > 0) {
            // 2592000 seconds is 30 days. For example, at now = 1700000000 the cutoff is
            // 1697408000, and every row with a smaller time is removed for all users. This assumes
            // COLUMN_TIME holds Unix seconds.
            String where = COLUMN_TIME + "<" +
                (System.currentTimeMillis() / 1000 - 2592000);

            int result = getWritableDatabase().delete(
                TABLE_NOTIFICATIONS,
                where,
                null);

            Log.e("Notifications DB", "Clearing out of date notifications, deleted " + result);
        }
    }

    /**
     * Values are joined into the SQL text rather than bound, which works because both are numeric
     * types.
     */
    public void clearMoreThanAllowedNotifications(int serverHash, long userId) {
        // The subquery picks the 2000 newest ids for this user and hash, and every other row of
        // that pair is deleted. With 2005 rows, the 5 with the oldest times go; with 2000 or
        // fewer, nothing does.
        String where =
            COLUMN_USER_ID + "=" + userId + 
                " AND " + COLUMN_SERVER_HASH + "=" + serverHash +
                " AND " + COLUMN_ID + " NOT IN " +
                    "(SELECT " + COLUMN_ID + " FROM "  + TABLE_NOTIFICATIONS +
                        " WHERE " + COLUMN_USER_ID + "=" + userId + 
                        " AND " + COLUMN_SERVER_HASH + "=" + serverHash +
                        " ORDER BY " + COLUMN_TIME + " DESC LIMIT " + 2000 + ")";

        int result = getWritableDatabase().delete(
            TABLE_NOTIFICATIONS,
            where,
            null);

        Log.e("Notifications DB", "Clearing more than allowed notifications per user, deleted " + result);
    }
    
    /**
     * Returns every row of every user and hash, newest first; used only for the name backfill.
     */
    private Cursor getNotificationsCursor() {
        return getNotificationsCursor(getReadableDatabase());
    }
    
    private Cursor getNotificationsCursor(SQLiteDatabase db) {
        return db.query(
            TABLE_NOTIFICATIONS,
            COLUMNS,
            null,
            null,
            null,
            null,
            COLUMN_TIME + " DESC");
    }

    /**
     * A limit of -1 passes a null LIMIT, which returns all matching rows.
     */
    public Cursor getNotificationsCursor(int serverHash, long userId, int limit) {
        return getReadableDatabase().query(
            TABLE_NOTIFICATIONS,
            COLUMNS,
            COLUMN_USER_ID + "=? AND " + COLUMN_SERVER_HASH + "=?",
            new String[]{
                String.valueOf(userId),
                String.valueOf(serverHash)
            },
            null,
            null,
            COLUMN_TIME + " DESC",
            limit == -1? null : String.valueOf(limit));
    }

    /**
     * Same as the user-wide query, with unit_id added to the filter.
     */
    public Cursor getNotificationsCursor(int serverHash, long userId, long unitId, int limit) {
        return getReadableDatabase().query(
            TABLE_NOTIFICATIONS,
            COLUMNS,
            COLUMN_USER_ID + "=? AND " +
                COLUMN_UNIT_ID + "=? AND " +
                COLUMN_SERVER_HASH + "=?",
            new String[]{
                String.valueOf(userId),
                String.valueOf(unitId),
                String.valueOf(serverHash)
            },
            null,
            null,
            COLUMN_TIME + " DESC",
            limit == -1? null : String.valueOf(limit));
    }
    
    /**
     * Because the name is matched with "=?", rows whose name is NULL never match.
     */
    public Cursor getNotificationsCursorByNotificationName(
            int serverHash,
            long userId,
            String notificationName,
            int limit) {
        
        return getReadableDatabase().query(
            TABLE_NOTIFICATIONS,
            COLUMNS,
            COLUMN_USER_ID + "=? AND " +
                COLUMN_NOTIFICATION_NAME + "=? AND " +
                COLUMN_SERVER_HASH + "=?",
            new String[]{
                String.valueOf(userId),
                notificationName,
                String.valueOf(serverHash)
            },
            null,
            null,
            COLUMN_TIME + " DESC",
            limit == -1? null : String.valueOf(limit));
    }

    public Notification getNotification(long notificationId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
            TABLE_NOTIFICATIONS,
            COLUMNS,
            COLUMN_ID + "=?",
            new String[] { String.valueOf(notificationId) },
            null,
            null,
            null);

        Notification[] notifications = cursorToNotifications(cursor);
        cursor.close();

        // Returns null when no row has this id; since ids are unique, at most one element exists.
        return notifications != null? notifications[0] : null;
    }

    private void updateNotificationNames(SQLiteDatabase db) {
        /* Get notifications */
        Notification[] notifications = getNotifications(db);
        
        // Null means the table is empty, so there is nothing to update.
        if (notifications != null) {
            /* Update names one by one */
            for (Notification notification : notifications) {
                // Overwrites any name already stored in the row.
                notification.notificationName = 
                    UnitUtils.getNotificationNameFromParams(notification.params);
                updateNotification(db, notification);
            }
        }
    }
    
    /**
     * Reads through the db passed in, so it also works during onUpgrade, before the helper has
     * finished opening.
     */
    private Notification[] getNotifications(SQLiteDatabase db) {
        /* Get notifications cursor */
        Cursor cursor = getNotificationsCursor(db);
        
        /* Get notifications array */
        Notification[] notifications = cursorToNotifications(cursor);
        
        /* Close cursor */
        cursor.close();
        
        return notifications;
    }

    /**
     * Counts by opening an unlimited cursor and reading its row count.
     */
    public int getNotificationsCount(int serverHash, long userId) {
        Cursor cursor = getNotificationsCursor(
            serverHash, userId, -1);

        int result = cursor.getCount();
        cursor.close();
        return result;
    }
    
    public int getNotificationsCount(int serverHash, long userId, long unitId) {
        Cursor cursor = getNotificationsCursor(
            serverHash,
            userId,
            unitId,
            -1);
        
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    /**
     * Returns null rather than an empty array when the user has no notifications.
     */
    public Notification[] getNotifications(int serverHash, long userId) {
        return getNotifications(serverHash, userId, -1);
    }

    public Notification[] getNotifications(int serverHash, long userId, int limit) {
        Cursor cursor = getNotificationsCursor(serverHash, userId, limit);
        Notification[] notifications = cursorToNotifications(cursor);
        cursor.close();

        return notifications;
    }

    /**
     * unitId -1 counts unread rows across all of the user's units.
     */
    public int getUnreadNotificationsCount(int serverHash, long userId) {
        Cursor cursor = getUnreadNotificationsCursor(
            serverHash, userId, -1, -1);

        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    public int getUnreadNotificationsCount(int serverHash, long userId, long unitId) {
        Cursor cursor = getUnreadNotificationsCursor(
            serverHash,
            userId,
            unitId,
            -1);

        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    public Notification[] getUnreadNotifications(int serverHash, long userId, int limit) {
        // unitId -1 means all units; the limit is passed through unchanged, with -1 meaning no
        // limit.
        Cursor cursor = getUnreadNotificationsCursor(serverHash, userId,-1,limit);
        Notification[] notifications = cursorToNotifications(cursor);
        cursor.close();

        return notifications;
    }

    /**
     * unitId -1 selects the two-filter form; any other value adds a unit_id filter. Each argument
     * array lists its values in the same order as the placeholders in its selection.
     */
    public Cursor getUnreadNotificationsCursor(int serverHash, long userId, long unitId, int limit) {
        return getReadableDatabase().query(
            TABLE_NOTIFICATIONS,
            COLUMNS,
            unitId == -1 ? COLUMN_USER_ID + "=? AND " +
                    COLUMN_SERVER_HASH + "=? AND " +
                    "(" + COLUMN_FLAGS + "&" + FLAG_IS_READ + ")=0" :
                    COLUMN_USER_ID + "=? AND " +
                    COLUMN_SERVER_HASH + "=? AND " +
                    COLUMN_UNIT_ID + "=? AND " +
                    "(" + COLUMN_FLAGS + "&" + FLAG_IS_READ + ")=0",
            unitId == -1 ? new String[]{
                    String.valueOf(userId),
                    String.valueOf(serverHash)
            } : new String[]{
                    String.valueOf(userId),
                    String.valueOf(serverHash),
                    String.valueOf(unitId)
            },
            null,
            null,
            COLUMN_TIME + " DESC",
            limit == -1? null : String.valueOf(limit));
    }

    /**
     * Method marks as read all unread notification with pointed user identifier. If {@param unitId}
     * isn't -1, than method mark as read only unread notifications refer to pointed unit.
     */
    public void markAsReadNotifications(int serverHash, long userId, long unitId) {
        ContentValues values = new ContentValues();
        // Unread rows are gathered first, then updated one by one by id.
        Cursor cursor = getUnreadNotificationsCursor(serverHash, userId, unitId, -1);

        SQLiteDatabase db = getWritableDatabase();

        // When nothing is unread, no transaction is opened and observers are not called.
        if (cursor.moveToFirst()) {
            db.beginTransaction();
            do {
                values.clear();
                // OR-ing keeps any other bits already set: flags 4 becomes 5, flags 0 becomes 1.
                values.put(
                    COLUMN_FLAGS,
                    (cursor.getLong(cursor.getColumnIndex(COLUMN_FLAGS)) | FLAG_IS_READ));
                db.update(
                    TABLE_NOTIFICATIONS,
                    values,
                    COLUMN_ID + "=?",
                    new String[] {
                        String.valueOf(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)))
                });
            } while (cursor.moveToNext());
            // Marking the transaction successful commits all the per-row updates together at
            // endTransaction.
            db.setTransactionSuccessful();
            db.endTransaction();
            synchronized (mObservers) {
                for (NotificationsObserver observer: mObservers)
                    observer.onChange();
            }
        }
        cursor.close();
    }

    /**
     * The handler is called unconditionally, so it must not be null; registered observers are not
     * called here.
     */
    public void deleteNotification(long notificationId, NotificationsHandler handler) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.delete(
            TABLE_NOTIFICATIONS,
            COLUMN_ID + "=?",
            new String[] {
                String.valueOf(notificationId)
        });
        db.setTransactionSuccessful();
        db.endTransaction();

        // Called whether or not a row with this id existed.
        handler.onSuccess();
    }

    /**
     * Convert cursor object to notifications array.
     * @param cursor    Cursor over notification rows.
     * @return          Notifications array, or null if the cursor is empty.
     */
    private Notification[] cursorToNotifications(Cursor cursor) {
        // Returns null, not an empty array, when the cursor has no rows; every caller in this
        // class checks for null.
        Notification[] notifications = null;
        if (cursor.moveToFirst()) {
            notifications = new Notification[cursor.getCount()];

            do {
                // Because iteration starts at moveToFirst, the cursor position runs 0 to count-1
                // and indexes the array directly.
                notifications[cursor.getPosition()] = new Notification(
                    cursor.getInt(cursor.getColumnIndex(COLUMN_SERVER_HASH)),
                    cursor.getLong(cursor.getColumnIndex(COLUMN_USER_ID)),
                    cursor.getLong(cursor.getColumnIndex(COLUMN_UNIT_ID)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_TEXT)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_PARAMS)),
                    cursor.getLong(cursor.getColumnIndex(COLUMN_ID)),
                    cursor.getLong(cursor.getColumnIndex(COLUMN_FLAGS)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOM_PARAMS)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION_NAME)),
                    cursor.getLong(cursor.getColumnIndex(COLUMN_TIME)));
            } while (cursor.moveToNext());
        }
        return notifications;
    }
    
    private boolean isNotificationNameColumnExists(SQLiteDatabase db) {
        boolean isExists = false;
        
        Cursor mCursor = null;
        try {
            // LIMIT 0 returns no rows but still exposes the table's column names, which is all
            // getColumnIndex needs.
            mCursor = db.rawQuery("SELECT * FROM " +
                TABLE_NOTIFICATIONS + " LIMIT 0", null);
            if (mCursor.getColumnIndex(COLUMN_NOTIFICATION_NAME) != -1)
                isExists = true;
        } catch (Exception e) {
            Log.e(NotificationsDbHelper.class.getName(),
                "When checking whether a column exists in the table," +
                    " an error occurred", e);
        } finally {
            if (mCursor != null) mCursor.close();
        }
        
        return isExists;
    }

    /**
     * Plain holder for one row; the fields mirror the table's columns, and bit 1 of flags marks
     * the notification as read.
     */
    public static class Notification {
        public int serverHash;
        public Long userId;
        public Long unitId;
        public String text;
        public String params;
        public Long id;
        public Long flags;
        public String customParams;
        public String notificationName;
        public long time;
        
        public Notification(int serverHash,
                            Long userId,
                            Long unitId,
                            String text,
                            String params,
                            Long id,
                            Long flags,
                            String customParams,
                            String notificationName,
                            long time) {
            
            this.serverHash = serverHash;
            this.userId = userId;
            this.unitId = unitId;
            this.text = text;
            this.params = params;
            this.id = id;
            this.flags = flags;
            this.customParams = customParams;
            this.notificationName = notificationName;
            this.time = time;
        }
    }

    /**
     * Both callbacks have empty default bodies, so a subclass overrides only the ones it needs.
     */
    public static abstract class NotificationsObserver {
        /**
         * Called when database content changes.
         */
        public void onChange() { }

        /**
         * Called when new notification was inserted to database.
         * @param id    Notification id.
         */
        public void onNew(long id) { }
    }

    /**
     * Callback for deleteNotification; onSuccess runs after the delete transaction ends.
     */
    public static abstract class NotificationsHandler {
        public void onSuccess() { }
    }
}
