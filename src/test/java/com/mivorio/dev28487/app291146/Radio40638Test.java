package com.mivorio.dev28487.app291146;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Radio40638Test extends RadioScreenJobs<Radio40638> {
	public Radio40638Test() {
		super(Radio40638.class);
	}

	/** This screen puts the unique listeners in brackets. */
	@Override
	String listeners() {
		return "5 (4)";
	}

	/** An asset that cannot be opened shows what its item holds ($17); with no item, a toast ($18). */
	@Test
	public void trackInfoOfAnUnreadableAssetAndOfNoItem() throws Exception {
		Radio40638 screen = open();
		int asset = rowOf(screen, AudioItem.TrackType.ASSET);
		adapter(screen).getItem(asset).uri = "missing.mp3";
		contextItem(screen, asset, R.string.audio_context_menu_track_info);
		Dialog info = trackInfo();
		assertEquals(array("titles")[asset], text(info, R.id.title_text));
		assertEquals(array("descriptions")[asset], text(info, R.id.description_text));
		assertFalse(shown(info, R.id.artist_text));
		info.cancel();

		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	/** The delete entry deletes the track's file through the cache service (no screen adds it yet). */
	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		Radio40638 screen = open();
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = adapter(screen).getItem(0).uri;
		cache.cacheMap.setFilePath(uri, "cached.mp3");
		cache.setDownloaded(uri, true);
		File file = new File(cache.getFilePath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		ReflectionHelpers.setField(screen, "cacheService", cache);
		RoboMenuItem delete = new RoboMenuItem(0);
		delete.setGroupId(19);
		assertTrue(screen.onContextItemSelected(delete));
		ServiceHost.waitFor(() -> !cache.getCacheItem(uri).pinned);
		assertFalse(file.exists());
	}

	/** The sound entries are switched off in this app; switched on, storage is asked for after a rationale. */
	@Test
	public void aNotificationSoundAfterThePermissions() throws Exception {
		Radio40638 screen = open();
		ReflectionHelpers.setField(screen, "notificationAllowed", true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		contextItem(screen, rowOf(screen, AudioItem.TrackType.ASSET), R.string.audio_context_menu_notification_sound);
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.file_save_permission_request), text(rationale, android.R.id.message));
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(2, set.getIntExtra("com.mivorio.dev28487.app291146.SetRingtoneService.RINGTONE_TYPE", 0));
	}
}
