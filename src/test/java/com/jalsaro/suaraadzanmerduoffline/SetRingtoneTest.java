/*
 * Sets a bundled or remote track as the notification sound, alarm or ringtone, through a row's
 * long-press menu or by starting SetRingtoneService directly. Results are checked in
 * RingtoneManager and MediaStore. open() sets up mounted external storage, a GSM phone, the
 * storage permission and the write-settings app op, then launches the screen. Each test undoes one
 * of these to reach a refusal or a permission path. choose() long-presses a row, records the
 * offered entries and picks one. assertDefault() follows the default URI into MediaStore and
 * compares the stored bytes with the asset.
 */
package com.jalsaro.suaraadzanmerduoffline;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.Adapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * The asset folder the bundled tracks lie in. assertDefault reads the originals from here, and
     * the service receives it as the audio folder.
     */
    private static final String FOLDER = "Audio213002/playlist_689862_245788_213002";
    private AppHost host;
    private Audio213002 screen;

    @Before
    public void open() {
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A GSM phone type makes the ringtone entry available. refusals sets PHONE_TYPE_NONE to
        // hide it.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starts with write-settings allowed, so only asksForWriteSettingsFirst meets the
        // confirmation dialog.
        canWrite(true);
        screen = host.launch().get();
    }

    private void canWrite(boolean allowed) {
        // MODE_ALLOWED or MODE_ERRORED for OPSTR_WRITE_SETTINGS, for this app's uid and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses a row and picks the entry (a string id, or 0 for none); returns the entries shown. */
    private List<String> choose(int row, int entry) {
        AlertDialog menu = AppHost.longPress(screen, row);
        Adapter items = shadowOf(menu).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        if (entry != 0) {
            // Clicks the position at which the entry's text was listed.
            shadowOf(menu).clickOnItem(titles.indexOf(screen.getString(entry)));
        } else {
            // With entry 0 the dialog is dismissed, so the caller only learns which entries were
            // offered.
            menu.dismiss();
        }
        // Idling lets the service and any queued work finish before the caller asserts.
        host.idle();
        return titles;
    }

    /** Asserts the default of the type is a MediaStore sound of that type, a copy of the track in the type's folder. */
    private void assertDefault(int type, String column, String dir, String track) throws Exception {
        Uri uri = getActualDefaultRingtoneUri(host.app, type);
        ContentResolver resolver = host.app.getContentResolver();
        // Asks for the file path and the type's flag column of the default sound's MediaStore row.
        try (Cursor row = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA, column}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The copy must lie directly in the type's public folder under external storage, e.g.
            // Alarms for TYPE_ALARM.
            assertEquals(new File(Environment.getExternalStorageDirectory(), dir), new File(row.getString(0)).getParentFile());
            // A flag of 1 marks the row as a sound of that type.
            assertEquals(1, row.getInt(1));
        }
        // Compares the bundled asset's bytes with the content MediaStore serves for the default
        // URI.
        try (InputStream in = host.app.getAssets().open(FOLDER + "/" + track); InputStream copy = resolver.openInputStream(uri)) {
            assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void setsNotificationAlarmAndRingtone() throws Exception {
        // Rows 0, 1 and 2 are the Makkah, Madinah and Subuh tracks, each set as a different type.
        choose(0, R.string.audio_context_menu_notification_sound);
        assertDefault(TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "adzan_makkah.wav");
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertDefault(TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, "adzan_madinah.wav");
        choose(2, R.string.audio_context_menu_ringtone);
        assertDefault(TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "adzan_subuh.wav");
    }

    @Test
    public void asksForWriteSettingsFirst() throws Exception {
        // With write-settings denied, choosing an entry first shows a confirmation, and its
        // negative button starts nothing.
        canWrite(false);
        ShadowActivity shadow = shadowOf(screen);
        choose(0, R.string.audio_context_menu_notification_sound);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertNull(shadow.getNextStartedActivity());

        // The positive button opens ACTION_MANAGE_WRITE_SETTINGS with request code 50. The result
        // always returns RESULT_CANCELED, so only the app op in force at that moment decides the
        // outcome: false leaves no default, true sets one.
        for (boolean granted : new boolean[]{false, true}) {
            choose(0, R.string.audio_context_menu_notification_sound);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.idle();
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(50, settings.requestCode);
            canWrite(granted);
            shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            host.idle();
            assertEquals(granted, getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION) != null);
        }
        assertDefault(TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "adzan_makkah.wav");
    }

    @Test
    public void storagePermissionDeniedSetsNothing() {
        // With storage permission denied, the screen asks for it. A denied result must leave the
        // alarm unset and start no service.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.idle();
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void refusals() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).playlist.getItem(0).type = AudioItem.Type.LIVE_STREAM;
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Unmounted external storage also refuses with a toast, and sets no alarm.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));

        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone radio the ringtone entry is not offered. choose(1, 0) only lists the
        // entries.
        assertFalse(choose(1, 0).contains(screen.getString(R.string.audio_context_menu_ringtone)));
    }

    @Test
    public void failuresBroadcastErrorAndKeepTheDefault() throws Exception {
        // A remote track is set from its copy in the audio cache, and only when it has one.
        File cached = new File(new AudioCacheMap().generatePath("http://127.0.0.1/cached.mp3"));
        // Writing three bytes at the path AudioCacheMap generates for the third URL gives only
        // that one a cached copy.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        List<String> results = new ArrayList<>();
        // An uncached remote track, a missing asset and a cached remote track. Each pass first
        // asserts the alarm is still unset, so the two failures must leave the default untouched.
        for (String track : new String[]{"http://127.0.0.1/adzan.mp3", "missing.wav", "http://127.0.0.1/cached.mp3"}) {
            assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
            host.app.startService(new Intent(host.app, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(track, "Adzan", "", AudioItem.Type.FILE))
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, TYPE_ALARM));
            host.idle();
            List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
            // The regex drops everything up to the last dot, keeping the action's last word, e.g.
            // "ERROR".
            results.add(sent.get(sent.size() - 1).getAction().replaceAll(".*\\.", ""));
        }
        assertEquals(Arrays.asList("ERROR", "ERROR", "RINGTONE_SET"), results);
        // Only the cached remote track sets the alarm.
        assertNotNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }
}
