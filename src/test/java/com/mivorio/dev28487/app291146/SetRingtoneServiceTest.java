/*
 * Checks SetRingtoneService by handing it an intent directly and collecting the local broadcasts
 * it sends, as the screens' receivers would. run builds the request for one asset and one ringtone
 * type, idles the main looper to deliver the reply, and requires exactly one. One test sets each
 * type and checks the media row behind the new default; the other asks for an absent asset.
 */
package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix of the service's action names and extra keys.
	 */
	private static final String P = "com.mivorio.dev28487.app291146.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver and cleared by run before each request.
	 */
	private final List<Intent> heard = new ArrayList<>();

	@Before
	public void listenAsTheScreensDo() {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	/**
	 * Each call expects exactly one reply and returns it.
	 */
	private Intent run(String file, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", new AudioItem("Tone", "", file, AudioItem.TrackType.ASSET));
		intent.putExtra(P + "AUDIO_FOLDER", "audio");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		heard.clear();
		// onHandleIntent runs on the test thread, so the broadcast has been sent when it returns;
		// idling the main looper then delivers it to the receiver.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard.size());
		return heard.get(0);
	}

	@Test
	public void eachTypeCopiesTheAssetAndBecomesTheDefault() {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		String[] folders = {"Ringtones", "Notifications", "Alarms"};
		// types, flags and folders are parallel arrays: index i pairs a type with its flag column
		// and its folder.
		for (int i = 0; i < types.length; i++) {
			assertEquals(P + "RINGTONE_SET", run("tone.mp3", types[i]).getAction());
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			try (Cursor row = app.getContentResolver().query(sound, new String[] {flags[i],
					MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA}, null, null, null)) {
				row.moveToFirst();
				assertEquals(1, row.getInt(0));
				assertEquals(folders[i], row.getString(1));
				// The copy must have the asset's length; the asset path is relative to the working
				// directory of the test run.
				assertEquals(new File("src/main/assets/audio/tone.mp3").length(), new File(row.getString(2)).length());
			}
		}
	}

	@Test
	public void aMissingAssetIsAnErrorWithAMessage() {
		Intent reply = run("missing.mp3", RingtoneManager.TYPE_RINGTONE);
		assertEquals(P + "ERROR", reply.getAction());
		assertNotNull(reply.getStringExtra("com.mivorio.dev28487.app291146.extra.ERROR_MESSAGE"));
		// No default was set before, so it stays null after the error.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
