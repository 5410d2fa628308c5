/*
 * Drives AudioTune under Robolectric to check the About dialog, the answers to the microphone and
 * storage permission requests, a microphone whose recorder cannot be set up, the banner view
 * rebuilt on a configuration change or left out without a network, and the website intent. Tests
 * that need live capture start it through ChordNamingTest.startListening with an AudioFeed of
 * noise, and most tests end by pausing and destroying the controller. Robolectric's shadows record
 * the requested permissions, toasts, dialogs and started activities, and the assertions read them
 * from there.
 */
package com.soldabex.resonancechorddetector;

import static com.soldabex.resonancechorddetector.ChordNamingTest.press;
import static com.soldabex.resonancechorddetector.ChordNamingTest.startListening;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.monitor.AboutDialog;
import b.c.b.a.a.f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The About dialog, the permission answers, the banner and the website. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Test
	public void dotsOpenTheAboutDialog() {
		ActivityController<AudioTune> controller = startListening(AudioFeed.noise(0.1));
		AudioTune activity = controller.get();
		press(activity.getTunnerView(), activity.getTunnerView().dotIndicator);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AboutDialog);
		assertTrue(dialog.isShowing());
		// The dialog's window must fill the screen's height, so its layout height has to be
		// MATCH_PARENT rather than wrap content.
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
		TextView text1 = dialog.findViewById(R.id.info_text1);
		TextView text2 = dialog.findViewById(R.id.info_text2);
		assertTrue(text1.getText().toString().contains("full version"));
		assertTrue(text2.getText().toString().contains("How to use"));
		// getUrls reads URL spans, so the second text must carry a real link span and not just
		// plain text that contains the address.
		assertEquals("http://music.example/", text2.getUrls()[0].getURL());
		controller.pause().destroy();
	}

	@Test
	public void permissionAnswers() {
		ActivityController<AudioTune> controller = Robolectric.buildActivity(AudioTune.class).setup();
		AudioTune activity = controller.get();
		ShadowActivity shadow = shadowOf(activity);
		// setup runs onCreate, which has to ask for the microphone with request code 1 before any
		// answer arrives.
		assertEquals(1, shadow.getLastRequestedPermission().requestCode);

		// A denial for code 1 should show one toast and then ask for storage with code 2. The
		// view's recorder stays null because no capture started.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("This app needs permission to use microphone! Please check settings",
				ShadowToast.getTextOfLatestToast());
		ShadowActivity.PermissionsRequest storage = shadow.getLastRequestedPermission();
		assertEquals(2, storage.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		assertNull(activity.getTunnerView().recorder);

		// A denial for code 2 must not ask again, so the last request is still the same object. It
		// must not show a second toast either, so the count stays at one.
		activity.onRequestPermissionsResult(2, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertSame(storage, shadow.getLastRequestedPermission());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** A microphone that is busy: no AudioRecord initializes. */
	@Implements(AudioRecord.class)
	public static class ShadowBusyMicrophone {
		/**
		 * Robolectric calls this in place of AudioRecord's native setup. Returning ERROR leaves
		 * every AudioRecord uninitialized, whatever rate, format or buffer size is asked for. The
		 * parameter list must match the platform method or the shadow is not used.
		 */
		@Implementation
		protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel source,
				long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = ShadowBusyMicrophone.class)
	public void grantingABusyMicrophoneStartsNothing() {
		ActivityController<AudioTune> controller = Robolectric.buildActivity(AudioTune.class).setup();
		// Even when the microphone is granted, a recorder that fails to initialize must leave no
		// capture thread running.
		controller.get().onRequestPermissionsResult(1, new String[] { Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertFalse(ChordNamingTest.captureThreadsAlive());
		controller.pause().destroy();
	}

	@Test
	public void configurationChangeReplacesTheBannerAd() {
		ActivityController<AudioTune> controller = startListening(AudioFeed.noise(0.1));
		AudioTune activity = controller.get();
		LinearLayout banner = activity.getBannerLayout();
		// Before the change, the ad view is the banner layout's first child.
		f old = activity.adView;
		assertSame(old, banner.getChildAt(0));

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The activity handles the orientation change itself, so the same instance remains. It
		// must set the old view's destroyed flag and put exactly one new view in the banner, which
		// stays visible.
		controller.configurationChange(landscape);
		assertSame(activity, controller.get());
		assertTrue(old.destroyed);
		assertEquals(1, banner.getChildCount());
		assertNotSame(old, banner.getChildAt(0));
		assertSame(activity.adView, banner.getChildAt(0));
		assertEquals(LinearLayout.VISIBLE, banner.getVisibility());
		controller.pause().destroy();
	}

	@Test
	public void withoutNetworkNoAdIsMade() {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the activity see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityController<AudioTune> controller = startListening(AudioFeed.noise(0.1));
		// A configuration change normally rebuilds the banner, but while offline no view is made.
		// So adView stays null and the banner has no children.
		controller.configurationChange(new Configuration());
		assertNull(controller.get().adView);
		assertEquals(0, controller.get().getBannerLayout().getChildCount());
		controller.pause().destroy();
	}

	@Test
	public void openWebsiteSendsAViewIntent() {
		AudioTune activity = Robolectric.buildActivity(AudioTune.class).setup().get();
		// Robolectric records the started intent instead of launching a browser, so the test can
		// read its action and data.
		activity.openWebsite();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://music.example/", intent.getDataString());
	}
}
