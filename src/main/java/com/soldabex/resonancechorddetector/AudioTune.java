/*
 * Hosts a tuner view: creation takes a partial wake lock, keeps the screen on, initialises the
 * TunnerView and queues a banner load on the UI thread. Resume and pause retake and release the
 * lock and start and stop listening, but listening starts only once record-audio permission is
 * granted, either at once or through the permission callback, which then asks for storage write
 * permission. Banner state lives in adView and the banner layout's visibility, and a configuration
 * change rebuilds it through reloadAd. loadMidi writes a Song through MidiFileWriter, keeps the
 * path in midiPath, registers it with the media scanner and can open it in another app through a
 * FileProvider URI.
 */
package com.soldabex.resonancechorddetector;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.audio.monitor.AboutDialog;
import app.audio.monitor.MidiFileWriter;
import app.audio.monitor.Song;
import b.c.b.a.a.d;
import b.c.b.a.a.f;
import b.c.b.a.a.q.c;
import b.c.b.a.e.a.yx1;

import java.io.File;

public class AudioTune extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Stays null until loadAd runs with a network, and reloadAd sets it back to null, so every
	 * user checks it first.
	 */
	public f adView = null;
	public PowerManager.WakeLock wakeLock = null;
	/**
	 * Path of the last save attempt; a failed save overwrites it with null, which makes
	 * openCurrentMidi do nothing.
	 */
	public String midiPath = null;

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// Any failure while rebuilding the banner is swallowed by the catch below.
			reloadAd();
		} catch (Throwable th) {}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			getPreferences(MODE_PRIVATE);
		} catch (Throwable th) {
		}

		setContentView(R.layout.main_tunner);

		// The partial wake lock is held while the screen is resumed (onPause releases it,
		// onResume takes it again) and made here.
		if (wakeLock == null) {
			try {
				wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example:chords");
				// Not reference counted, so the acquire here followed by the one in onResume does
				// not stack and a single release frees the lock.
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire();
				// Sits in the same try as the lock, so if the lock cannot be made the screen-on
				// flag is skipped too.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} catch (Throwable th) {
			}
		}
		// Only initialises the view; listening begins in onResume via checkRecordPermission.
		getTunnerView().init(this);

		this.loadAdOnUiThread();
	}

	@Override
	public void onDestroy() {
		if (wakeLock != null) {
			try {
				wakeLock.release();
				wakeLock = null;
			} catch (Throwable th) {
			}
		}
		// Outside any try, so a failure here escapes onDestroy before super.onDestroy runs.
		getTunnerView().stopListening();
		try {
			if (adView != null) {
				adView.a();
			}
		} catch (Throwable th) {
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		try {
			// Commits an edit with no changes to the activity's preferences.
			getPreferences(MODE_PRIVATE).edit().commit();
		} catch (Throwable th) {
		}

		try {
			if (wakeLock != null) {
				wakeLock.release();
			}
			// Shares the try with the release, so a throw from release skips stopListening.
			getTunnerView().stopListening();
		} catch (Throwable th) {
		}
		super.onPause();

		try {
			if (adView != null) {
				adView.b();
			}
		} catch (Throwable th) {
		}
	}

	@Override
	public void onResume() {
		try {

			if (wakeLock != null) {
				wakeLock.acquire();
			}
			checkRecordPermission();

			// The banner call c() runs only when the banner layout is currently visible.
			if (getBannerLayout().getVisibility() == View.VISIBLE) {
				if (adView != null) {
					adView.c();
				}
			}
		} catch (Throwable th) {
		}

		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void checkRecordPermission() {

		// Runs on every resume, so a denied permission is requested again each time the screen
		// returns.
		int recordAudioPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO);

		// Unless granted, request code 1 routes the answer to onRequestPermissionsResult, which
		// starts the tuner only if granted.
		if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.RECORD_AUDIO }, 1);
		} else {
			getTunnerView().startListening();
		}

	}

	/**
	 * Every override is empty, so banner events are ignored.
	 */
	public static class BannerAdListener extends b.c.b.a.a.b_2 {

		@Override
		public void a() {
		}

		@Override
		public void a(int code) {
		}

		@Override
		public void c() {
		}

		@Override
		public void d() {
		}

		@Override
		public void e() {
		}
	}

	public LinearLayout getBannerLayout() {
		// Looked up on each call; it returns null if called before setContentView.
		return findViewById(R.id.banner_adview);
	}

	public void hideBanner() {
		try {
			if (adView != null) {
				adView.b();
			}
			getBannerLayout().setVisibility(View.GONE);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public void hideBannerOnUiThread() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideBanner();
				}
			});
		} catch (Throwable th) {
		}
	}

	public boolean isNetworkAvailable() {
		// True only when an active network info object exists; any exception leaves it false.
		boolean isAvailable = false;
		try {
			if (((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
				isAvailable = true;
			}
		} catch (Throwable th) {
		}
		return isAvailable;
	}

	public void loadAd() {

		try {
			// Without a network nothing is created, adView stays null and showBanner later returns
			// early.
			if (isNetworkAvailable() == false) {

				return;
			}

			c initializationStatus = new c() {
				public void a(b.c.b.a.a.q.b_2 status) {
				}
			};

			yx1.a().a(this, null, initializationStatus);
			// The view is configured, added to the banner layout and only then given its request.
			adView = new f(this);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adView.setAdSize(b.c.b.a.a.e.k);
			adView.setAdListener(new BannerAdListener());

			// main advertising
			getBannerLayout().addView(adView);

			d adRequest = new d(new d.a_2(), null);

			adView.a(adRequest);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public void loadAdOnUiThread() {
		try {
			// runOnUiThread runs the task immediately when already on the UI thread, otherwise it
			// is posted.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						loadAd();
					} catch (Throwable th) {
					}
				}
			});
		} catch (Throwable th) {
		}
	}

	/**
	 * Example: a save that returns null sets midiPath to null; with show true the toast reads
	 * "Error", with show false nothing is shown.
	 */
	public void loadMidi(Song song, final boolean show) {

		if (song == null) {
			return;
		}

		String path = null;
		try {
			if (song != null) {
				MidiFileWriter midiFileWriter = new MidiFileWriter(song);
				path = midiFileWriter.saveToStorage(this);

				System.gc();
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		midiPath = path;
		String dialogMessage = null;

		if (midiPath != null) {

			// The scan happens whether or not show is set; only the open and toast depend on it.
			scanMediaFile(midiPath);

			if (show == false) {
				return;
			}

			openCurrentMidi();

			dialogMessage = "MIDI is ready";

		} else {

			if (show == false) {
				return;
			}

			dialogMessage = "Error";
		}

		showToast(dialogMessage);
	}

	public void openMidiFile(String path) {
		if (path == null) {
			return;
		}

		String mimeType = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(".MID");

		if (mimeType == null) {
			// Fallback type used whenever the extension lookup yields nothing.
			mimeType = "audio/midi";
		}
		final File target = new File(path);
		final Intent intent = new Intent();
		// FileProvider throws IllegalArgumentException if the file is outside its configured
		// paths; openCurrentMidi catches that.
		final Uri photoURI = FileProvider.getUriForFile(
				this,
				"com.soldabex.resonancechorddetector.provider",
				target);

		// The grant flags let the receiving app use the content URI without storage permission of
		// its own.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(photoURI, mimeType);

		startActivityForResult(intent, 10);
	}

	public void openWebsite() {
		try {
			Uri uri = Uri.parse("http://music.example/");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Throwable th) {
		}
	}

	public void reloadAd() {
		try {
			// Visibility is read before hiding because hideBanner sets the layout to GONE, and it
			// decides whether the new banner is shown again.
			boolean showAd = false;

			if (getBannerLayout().getVisibility() == View.VISIBLE) {
				showAd = true;
			}

			hideBannerOnUiThread();

			if (adView != null) {

				// The old view gets a() and is detached before a replacement is loaded, so the
				// layout never holds two.
				adView.a();
				adView = null;

				getBannerLayout().removeAllViews();
			}

			loadAdOnUiThread();

			if (showAd) {
				showBannerOnUiThread();
			}

		} catch (Throwable th) {
		}
	}

	public void showAboutDialog() {
		try {

			Dialog aboutDialog = new AboutDialog(this,true);
			aboutDialog.setTitle("Chromatic Tuner");
			aboutDialog.show();

		} catch (Throwable th) {
		}
	}

	public void showBanner() {
		try {
			// A missing view leaves visibility untouched, so the layout stays hidden after an
			// offline load.
			if (adView == null) {
				return;
			}

			getBannerLayout().setVisibility(View.VISIBLE);

			adView.c();

		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public void showBannerOnUiThread() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showBanner();

				}
			});
		} catch (Throwable th) {
		}
	}

	public TunnerView getTunnerView() {
		// Looked up each call, like getBannerLayout, and may be null before the layout is set.
		return findViewById(R.id.tunner);
	}

	public void showToast(final String toastMessage) {
		try {

			// Any exception from making or showing the toast is dropped.
			Toast.makeText(this, toastMessage,
					Toast.LENGTH_LONG).show();

		} catch (Throwable th) {

		}
	}

	public void checkStoragePermission() {
		int writeExternalStoragePermission = ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// Request code 2 gets no case in onRequestPermissionsResult, so its answer is ignored.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					2);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Request code 1 is the microphone's; the storage request (code 2) needs no answer here.
		case 1: {
			// An empty result array, as when the request is cancelled, shows the toast and skips
			// the storage request.
			if (grantResults.length > 0) {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					showToast("This app needs permission to use "
							+ "microphone! Please check settings");
				} else {
					getTunnerView().startListening();
				}
				// Storage permission is asked after any microphone answer, granted or denied.
				checkStoragePermission();
			} else {
				showToast("This app needs permission to use "
						+ "microphone! Please check settings");
			}
			return;
		}
		}
	}

	public void scanMediaFile(String filePath) {
		if (filePath == null) {
			return;
		}
		try {
			// No MIME types or completion callback are passed; the scanner infers the type itself.
			MediaScannerConnection.scanFile(this, new String[] { filePath },
					null, null);
		} catch (Throwable th) {
			th.printStackTrace();
		}

	}

	public void openCurrentMidi() {
		try {

			// Returns early when the tuner view is absent; exceptions from openMidiFile, such as a
			// bad path, are swallowed.
			if (getTunnerView() == null) {
				return;
			}

			openMidiFile(midiPath);

		} catch (Throwable th) {
		}
	}
}
