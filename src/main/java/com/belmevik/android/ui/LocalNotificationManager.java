/*
 * Schedules, shows, cancels and restores local notifications, and creates notification channels.
 * Each notification and channel is a JSON blob kept in private SharedPreferences under its
 * "identifier", so both survive a restart. Scheduling registers an AlarmManager broadcast to
 * LocalNotificationAlarmReceiver that carries the full JSON. When it fires, postLocalNotification
 * rebuilds the notification from that extra, drops it from the store and shows it.
 * LocalNotificationBootReceiver calls rescheduleAllLocalNotifications, which recreates the stored
 * channels before re-registering the stored alarms. Each public entry point catches exceptions,
 * logs them and reports success as a boolean; the ones without a Context parameter use the
 * Cocos2dx activity context.
 */
package com.belmevik.android.ui;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.belmevik.android.app.MainActivity;
import com.belmevik.android.episodeplusplus.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationManager {

    private static final String TAG = "LocalNotificationManager";
    /**
     * Compile-time switch read by DebugLog; while it is false, DebugLog writes nothing.
     */
    private static final boolean DEBUG_LOG = false;

    /**
     * Names both the SharedPreferences file of pending notifications and the Intent extra that
     * carries a notification's JSON to the alarm receiver.
     */
    private static final String LOCAL_NOTIFICATION_KEY = "LocalNotification";
    /**
     * SharedPreferences file holding one JSON blob per created channel, keyed by channel
     * identifier.
     */
    private static final String LOCAL_NOTIFICATION_CHANNEL_KEY = "LocalNotificationChannel";

    /**
     * Used by the entry points called without a Context; the receivers pass the Context they were
     * given instead.
     */
    private static Context getContext() {
        return Cocos2dxActivity.getContext();
    }

    /**
     * Parses the JSON, adds a random identifier and the fallback channel if they are absent, then
     * registers the alarm. Returns false only when parsing or scheduling throws; a blob without a
     * usable fireDate is logged and skipped by schedule but still yields true.
     */
    public static boolean scheduleLocalNotification(String notificationDataJson) {
        try {

            DebugLog("Schedule local notification");

            LocalNotification notification = new LocalNotification(getContext(), notificationDataJson);
            notification.schedule();

            return true;

        } catch(Exception e) {
            Log.e(TAG, "Exception scheduling notification:", e);
        }

        return false;
    }

    /**
     * Called by the alarm receiver with its Intent's extras; a null bundle or a missing or
     * malformed LocalNotification extra ends in an exception, which is logged and returns false.
     */
    public static boolean postLocalNotification(Context context, Bundle intentExtras) {
        try {

            DebugLog("Post local notification");

            LocalNotification notification = new LocalNotification(context, intentExtras);
            notification.post();

            return true;

        } catch(Exception e) {
            Log.e(TAG, "Exception posting notification", e);
        }

        return false;
    }

    public static boolean rescheduleAllLocalNotifications(Context context) {
        try {

            // Need to make sure channels have been recreated
            DebugLog("Recreate notification channels");

            SharedPreferences channelsSharedPreferences = context.getSharedPreferences(LOCAL_NOTIFICATION_CHANNEL_KEY, Context.MODE_PRIVATE);

            // The casts hold because saveToSharedPreferences only ever writes values with
            // putString.
            for (Map.Entry<String, ?> entry : channelsSharedPreferences.getAll().entrySet()) {
                LocalNotificationChannel channel = new LocalNotificationChannel(context, (String)entry.getValue());
                channel.create();
            }

            // Actually reschedule the notifications
            DebugLog("Reschedule all local notifications");

            // Each stored blob was written by schedule, so it already has an identifier and, if
            // one was known then, a channelID; the in-memory fallback ID is not persisted and may
            // be unset at this point.
            SharedPreferences sharedPreferences = context.getSharedPreferences(LOCAL_NOTIFICATION_KEY, Context.MODE_PRIVATE);

            for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
                LocalNotification notification = new LocalNotification(context, (String)entry.getValue());
                // schedule re-registers the alarm and rewrites the same entry. AlarmManager fires
                // an alarm whose time has already passed straight away, so notifications that fell
                // due while the device was off appear right after this runs. An exception from any
                // entry ends the loop and the method returns false.
                notification.schedule();
            }

            return true;

        } catch(Exception e) {
            Log.e(TAG, "Exception rescheduling notifications", e);
        }

        return false;
    }

    public static boolean cancelAllLocalNotifications() {
        try {

            DebugLog("Remove all local notifications");

            // Removes notifications already on screen; alarms still pending are handled in the
            // loop below.
            NotificationManager notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            DebugLog("Unschedule all local notifications");

            SharedPreferences sharedPreferences = getContext().getSharedPreferences(LOCAL_NOTIFICATION_KEY, Context.MODE_PRIVATE);

            for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
                LocalNotification notification = new LocalNotification(getContext(), (String)entry.getValue());
                // cancel rebuilds a PendingIntent with the same request code and target class;
                // Intent matching ignores extras, so it matches the one registered by schedule.
                notification.cancel();
            }

            // Cleared after the loop so a later reboot reschedules nothing; if a cancel throws,
            // the store is left unchanged.
            sharedPreferences.edit().clear().apply();

            return true;

        } catch(Exception e) {
            Log.e(TAG, "Exception cancelling all notifications", e);
        }

        return false;
    }

    /**
     * Below API 26 the channel is neither created nor stored, yet the method returns true.
     */
    public static boolean createNotificationChannel(String identifier, String name, String description) {
        try {

            DebugLog("Create notification channel");

            // The identifier is required because it is both the channel ID and the store key, and a
            // channel needs a name; the description is optional.
            if (identifier == null || name == null)
                return false;

            // A null description is dropped by JSONObject.put, so the stored blob then has no
            // description key.
            LocalNotificationChannel channel = new LocalNotificationChannel(getContext(), identifier, name, description);
            channel.create();

            return true;

        } catch(Exception e) {
            Log.e(TAG, "Exception creating notification channel:", e);
        }

        return false;
    }

    /**
     * Returns null until setFallbackNotificationChannelID has accepted an ID in this process,
     * because the value lives only in a static field.
     */
    public static String fallbackNotificationChannelID() {
        return LocalNotificationChannel.fallbackID();
    }

    /**
     * On API 26+ the channel must already exist; below that the call returns true without storing
     * anything.
     */
    public static boolean setFallbackNotificationChannelID(String identifier) {
        return LocalNotificationChannel.setFallbackID(getContext(), identifier);
    }

    //region Internal objects

    abstract static class PersistentJSONObject {

        /**
         * Used for SharedPreferences and system services; objects built in the receivers hold the
         * receiver's Context.
         */
        protected Context _context;
        /**
         * Parsed blob; the getters read from it, and saveToSharedPreferences writes its current
         * string form, including keys added after parsing.
         */
        protected JSONObject _data;

        /**
         * Throws JSONException for text that is not a JSON object, which the public entry points
         * turn into a false result.
         */
        PersistentJSONObject(Context context, String dataJson) throws JSONException {
            _context = context;
            _data = new JSONObject(dataJson);
        }

        /**
         * Each subclass picks its own file through sharedPreferencesKey, so notifications and
         * channels never share keys.
         */
        protected SharedPreferences getSharedPreferences()  {
            return _context.getSharedPreferences(sharedPreferencesKey(), Context.MODE_PRIVATE);
        }

        /**
         * apply writes asynchronously; saving under an existing identifier overwrites the earlier
         * blob, so each identifier has at most one entry.
         */
        protected void saveToSharedPreferences() {
            SharedPreferences sharedPreferences = getSharedPreferences();
            sharedPreferences.edit().putString(identifier(), _data.toString()).apply();
        }

        protected void removeFromSharedPreferences() {
            SharedPreferences sharedPreferences = getSharedPreferences();
            sharedPreferences.edit().remove(identifier()).apply();
        }

        /**
         * Null when the blob has no identifier key; LocalNotification adds one at construction if
         * it is missing.
         */
        protected String identifier() {
            return getString("identifier");
        }

        /**
         * Returns 0 when the key is missing or its value cannot be read as a number, so 0 also
         * means "unset" for fireDate.
         */
        protected long getLong(String key) {
            try {
                return _data.getLong(key);
            } catch (JSONException exception) { }

            return 0;
        }

        /**
         * Returns null when the key is missing; org.json converts other value types to their
         * string form.
         */
        protected String getString(String key) {
            try {
                return _data.getString(key);
            } catch (JSONException exception) { }

            return null;
        }

        abstract String sharedPreferencesKey();
    }

    static class LocalNotificationChannel extends PersistentJSONObject {

        /**
         * Held only in memory, so it is lost when the process ends and must be set again before
         * new notifications can inherit it.
         */
        private static String _fallbackID;

        static String fallbackID() {
            return _fallbackID;
        }

        static boolean setFallbackID(Context context, String identifier) {
            // Channels do not exist below API 26, so any identifier is accepted there without
            // being recorded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return true;

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel(identifier) != null) {

                _fallbackID = identifier;
                return true;

            } else {

                Log.e(TAG, "Fallback notification channel doesn't exist: " + identifier);
                return false;
            }
        }

        LocalNotificationChannel(Context context, String dataJson) throws JSONException {
            super(context, dataJson);
        }

        /**
         * Packs the arguments into a JSON blob so the channel is stored in the same form that the
         * reboot path reads back.
         */
        LocalNotificationChannel(final Context context, String identifier, String name, String description) throws JSONException {
            this(context, jsonFromArguments(identifier, name, description));
        }

        @TargetApi(Build.VERSION_CODES.O)
        void create() {
            // Below API 26 nothing is created or saved, which also leaves the channel store empty
            // for later reboots.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return;

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(identifier(), name(), importance);
            notificationChannel.setShowBadge(true);

            if (description() != null)
                notificationChannel.setDescription(description());

            NotificationManager notificationManager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            // Saved only after the system call returns, so a channel whose creation threw is never
            // recreated by the reboot path.
            saveToSharedPreferences();
        }

        /**
         * For identifier "daily", name "Daily" and a null description, the result holds only
         * identifier and name, because put drops the null entry.
         */
        private static String jsonFromArguments(String identifier, String name, String description) throws JSONException {
            JSONObject data = new JSONObject();
            data.put("identifier", identifier);
            data.put("name", name);
            data.put("description", description);
            return data.toString();
        }

        String name() {
            return getString("name");
        }

        String description() {
            return getString("description");
        }

        @Override
        String sharedPreferencesKey() {
            return LOCAL_NOTIFICATION_CHANNEL_KEY;
        }
    }

    static class LocalNotification extends PersistentJSONObject {

        /**
         * The identifier is generated before anything calls identifier(), because schedule, cancel
         * and post derive their request codes and notification IDs from it.
         */
        LocalNotification(Context context, String dataJson) throws JSONException {
            super(context, dataJson);

            // Make sure the notification has an identifier to enable cancellation etc
            generateIdentifierIfNeeded();

            // Make sure we have a channel ID, falling back to the default one
            storeFallbackChannelIDIfUnset();
        }

        /**
         * Reads the JSON string that schedule put into the alarm Intent under the same key name.
         */
        LocalNotification(Context context, Bundle intentExtras) throws JSONException {
            this(context, intentExtras.getString(LOCAL_NOTIFICATION_KEY));
        }

        /**
         * Formats in the default time zone, and only for the debug log.
         */
        private String millisSinceEpochToDateString(long epoch) {
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            return dateFormat.format(new Date(epoch));
        }

        void schedule() {
            long fireDate = fireDate();

            // getLong yields 0 for a missing or non-numeric fireDate; such a notification is
            // neither scheduled nor stored.
            if (fireDate == 0) {
                Log.e(TAG, "Notification missing fire date");
                return;
            }

            DebugLog("Scheduling local notification at: " + millisSinceEpochToDateString(fireDate) + "\n" + "\t" + alertBody());

            // Create the intent we're going to broadcast on alarm...
            Intent notificationIntent = new Intent(_context, LocalNotificationAlarmReceiver.class);
            // The extra holds the whole blob, including any identifier and channel ID added in the
            // constructor, so the receiver rebuilds an identical notification.
            notificationIntent.putExtra(LOCAL_NOTIFICATION_KEY, _data.toString());

            // Create a PendingIntent identifiable by this id
            int identifier = identifier().hashCode();
            // The identifier's hashCode is the request code. Scheduling the same identifier again
            // updates this PendingIntent and set replaces its alarm; two identifiers with equal
            // hashCodes likewise share one alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, identifier, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = getAlarmManager();
            // RTC_WAKEUP treats fireDate as wall-clock milliseconds since the epoch and wakes the
            // device when it falls due.
            alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate, pendingIntent);

            // Stored only after the alarm is set, so the store lists the alarms that the reboot
            // path must restore.
            saveToSharedPreferences();
        }

        /**
         * Leaves the stored blob in place; cancelAllLocalNotifications clears the store after
         * cancelling every entry.
         */
        void cancel() {
            // Cancel the pending alarm registered with AlarmManager
            Intent notificationIntent = new Intent(_context, LocalNotificationAlarmReceiver.class);
            int identifier = identifier().hashCode();
            PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, identifier, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = getAlarmManager();
            alarmManager.cancel(pendingIntent);
        }

        void post() {

            // The entry is removed from the store before anything is built, so a reboot after this
            // point does not schedule the notification again, even if building it fails.
            DebugLog("Posting local notification: \n" + "\t" + alertBody());

            // Remove from shared preferences
            removeFromSharedPreferences();

            // Synchronise time
            long when = System.currentTimeMillis();

            // Setup the title
            CharSequence title;
            // A non-null alertAction becomes the title; otherwise the app_name string resource is
            // used.
            if (alertAction() != null)
                title = alertAction();
            else
                title = _context.getResources().getText(R.string.app_name);

            String bodyText = alertBody();

            // Generate intent for opening the application
            Intent notificationIntent = new Intent(_context, MainActivity.class);
            // SINGLE_TOP delivers the tap to an existing MainActivity at the top of the stack
            // instead of stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Reuse the same identifier to ensure only one local notification per ID
            int identifier = identifier().hashCode();
            // Uses the same hashCode-derived request code as the alarm, so each identifier has one
            // content PendingIntent, updated in place by FLAG_UPDATE_CURRENT.
            PendingIntent contentIntent = PendingIntent.getActivity(_context, identifier, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder notificationBuilder = new Notification.Builder(_context)
                    .setContentTitle(title)
                    .setContentText(bodyText)
                    .setContentIntent(contentIntent)
                    .setTicker(title)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setWhen(when);

            // Use channel if available
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelID() != null) {
                // Below API 26, or with neither a channelID nor a fallback, no channel is set.
                notificationBuilder.setChannelId(channelID());
            }

            Notification notification;

            // Show big picture-style notifications where possible
            Bitmap pictureBitmap = picture();
            // The picture is loaded synchronously here, from an asset or a URL; null selects the
            // big-text style.
            if (pictureBitmap != null) {

                notification = new Notification.BigPictureStyle(notificationBuilder)
                        .bigPicture(pictureBitmap)
                        .setBigContentTitle(title)
                        .setSummaryText(bodyText)
                        .build();

            } else {

                notification = new Notification.BigTextStyle(notificationBuilder)
                        .bigText(bodyText)
                        .build();
            }

            // Make sure the notification makes some noise
            notification.defaults |= Notification.DEFAULT_SOUND;

            // Clear the notification once selected
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Finally send the notification
            NotificationManager notificationManager = getNotificationManager();
            // Notifying with an ID already on screen replaces that notification instead of adding
            // a second one.
            notificationManager.notify(identifier, notification);
        }

        private AlarmManager getAlarmManager() {
            return (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        }

        private NotificationManager getNotificationManager() {
            return (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        /**
         * An explicit channelID in the blob takes precedence over the fallback; a null fallback
         * leaves the key absent, so channelID() returns null.
         */
        private void storeFallbackChannelIDIfUnset() throws JSONException {
            // Stuff the fallback ID in the JSON blob if no channel was given
            if (!_data.has("channelID")) {
                String fallbackID = LocalNotificationManager.fallbackNotificationChannelID();
                if (fallbackID != null)
                    _data.put("channelID", fallbackID);
            }
        }

        /**
         * Gives each new blob a random UUID string, so callers may omit identifier; an existing
         * identifier is kept, which lets reschedule and cancel reuse it.
         */
        private void generateIdentifierIfNeeded() throws JSONException {
            if (!_data.has("identifier"))
                _data.put("identifier", UUID.randomUUID().toString());
        }

        String alertAction() {
            return getString("alertAction");
        }

        String alertBody() {
            return getString("alertBody");
        }

        String channelID() {
            return getString("channelID");
        }

        long fireDate() {
            return getLong("fireDate");
        }

        Bitmap picture() {

            // picturePath is optional; without it, post uses the text-only style.
            String pathOrURL = getString("picturePath");
            if (pathOrURL == null)
                return null;

            return loadBitmap(pathOrURL);
        }

        /**
         * For "pic.png" present in assets, the asset is returned. Otherwise new URL fails with
         * MalformedURLException, an IOException, so the method logs the error and returns null.
         */
        private Bitmap loadBitmap(String pathOrURL) {

            // Check if valid asset, otherwise assume it's a URL
            Bitmap bitmap = loadBitmapAsset(pathOrURL);
            if (bitmap != null)
                return bitmap;

            try {
                InputStream stream = new URL(pathOrURL).openStream();
                BufferedInputStream bufferedStream = new BufferedInputStream(stream);
                // decodeStream returns null for data that is not an image; that case is logged
                // below rather than thrown.
                bitmap = BitmapFactory.decodeStream(bufferedStream);
                bufferedStream.close();
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception whilst downloading bitmap:", e);
                return null;
            }

            if (bitmap == null)
                Log.e(TAG, "Failed to load bitmap from: " + pathOrURL);

            return bitmap;
        }

        /**
         * Any open failure, such as a missing asset, returns null so that loadBitmap retries the
         * value as a URL; an asset that decodes to null also falls through.
         */
        private Bitmap loadBitmapAsset(String path) {
            try {
                InputStream stream = _context.getAssets().open(path);
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                return bitmap;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        String sharedPreferencesKey() {
            return LOCAL_NOTIFICATION_KEY;
        }
    }

    //endregion Internal objects

    private static void DebugLog(String message) {
        // When enabled, messages go out at error level under TAG.
        if (LocalNotificationManager.DEBUG_LOG) {
            Log.e(TAG, message);
        }
    }
}
