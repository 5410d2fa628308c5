/*
 * Runs the whole app under Robolectric with AudioFeed as the microphone source, so real capture
 * threads feed the view in real time. The tests wait on the chord list by polling, read shared
 * view state under the chordList lock, and end each activity with pause and destroy so that its
 * capture stops. They cover naming from sound, the capture lifecycle across pause and resume,
 * AudioRecorder on its own, and scrolling the list by touch.
 */
package com.soldabex.resonancechorddetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import app.audio.monitor.AudioRecorder;
import app.audio.monitor.ScrollListView;
import app.audio.monitor.TouchButton;

@RunWith(RobolectricTestRunner.class)
public class ChordNamingTest {

	/**
	 * Copied under the lock that the consumer thread adds items under.
	 */
	static List<String> listed(TunnerView view) {
		List<String> names = new ArrayList<>();
		synchronized (view.chordList) {
			for (ScrollListView.Item item : view.chordList.mAllItems) {
				names.add(item.mText);
			}
		}
		return names;
	}

	/** Waits until the list holds count chords, or ten seconds pass. */
	static List<String> awaitListed(TunnerView view, int count) throws InterruptedException {
		// Polls every 100 ms, at most 100 times; if time runs out, the shorter list is returned
		// and the assertion shows what was named.
		for (int i = 0; i < 100 && listed(view).size() < count; i++) {
			Thread.sleep(100);
		}
		return listed(view);
	}

	static ActivityController<AudioTune> startListening(short[] sound) {
		// The feed is installed before the activity is built because it applies to AudioRecords
		// made from then on. setup takes the activity through to resumed, and idling the main
		// looper lets posted start-up work run.
		AudioFeed.install(sound);
		shadowOf(RuntimeEnvironment.getApplication())
				.grantPermissions(Manifest.permission.RECORD_AUDIO);
		ActivityController<AudioTune> controller = Robolectric.buildActivity(AudioTune.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** A tap in the middle of the button, through the view's touch handling. */
	static void press(TunnerView view, TouchButton button) {
		float x = button.bounds.exactCenterX();
		float y = button.bounds.exactCenterY();
		// Down and up at the same point, 10 ms apart.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void namesCMajorThenAMinor() throws Exception {
		ActivityController<AudioTune> controller = startListening(AudioFeed.cThenAm());
		TunnerView view = controller.get().getTunnerView();
		List<String> names = awaitListed(view, 2);
		// The list is read before pause, and pause stops capture before the assertions run.
		controller.pause().destroy();
		assertEquals(List.of("C", "Am"), names);
		assertEquals("Am", view.shownChord.name);
		// The roots A C E are shown in pitch-class order.
		assertEquals("C E A", view.notesText);
	}

	static boolean captureThreadsAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Finds capture threads by their type among all live threads.
			if (thread.isAlive() && (thread instanceof AudioRecorder.RecordThread
					|| thread instanceof AudioRecorder.ConsumerThread)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void pauseEndsCaptureAndResumeListensAgain() throws Exception {
		ActivityController<AudioTune> controller = startListening(AudioFeed.noise(1));
		TunnerView view = controller.get().getTunnerView();
		// The AudioRecord is kept so the test can check after pause that it was released.
		AudioRecord record = view.recorder.recorder;
		Thread.sleep(300);
		assertTrue(captureThreadsAlive());

		assertTrue(controller.get().wakeLock.isHeld());

		controller.pause();
		// One second for the capture threads to see their flags and exit.
		Thread.sleep(1000);
		assertFalse(captureThreadsAlive());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		assertFalse(controller.get().wakeLock.isHeld());

		// A new feed for the AudioRecord made on resume.
		AudioFeed.install(AudioFeed.join(AudioFeed.noise(0.5), AudioFeed.chord(2, AudioFeed.C4, AudioFeed.E4, AudioFeed.G4)));
		controller.resume();
		assertEquals(List.of("C"), awaitListed(view, 1));
		assertTrue(controller.get().wakeLock.isHeld());
		controller.pause().destroy();
	}

	/** An AudioRecorder on its own, counting the frames that reach its listener. */
	static AudioRecorder recorderFor(final int window, final int[] frames) {
		return new AudioRecorder(new AudioRecorder.RecordListener() {
			public void onFormatSet(int sampleRate, int sampleFormat) {
			}

			public void onSamples(short[] samples, int count, long timestamp) {
				frames[0]++;
			}

			public int getAnalizeBufSize() {
				return window;
			}
		});
	}

	@Test
	public void recorderHandsOverWholeBuffersAndEndsOnAReadError() throws Exception {
		// a window as large as the read buffer: each full buffer is one frame
		AudioFeed.install(AudioFeed.noise(3));
		int[] frames = { 0 };
		AudioRecorder recorder = recorderFor(Integer.MAX_VALUE, frames);
		recorder.startRecording();
		// Up to three seconds for the first frame.
		for (int i = 0; i < 30 && frames[0] == 0; i++) {
			Thread.sleep(100);
		}
		// Stops the recorder as stopListening does, except for stop(); the sleep lets both loops
		// leave before release.
		recorder.recording = false;
		recorder.consuming = false;
		Thread.sleep(300);
		recorder.recorder.release();
		assertTrue(frames[0] > 0);

		// a device that answers every read with an error
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		// With every read failing, both threads must be gone within half a second without any flag
		// being cleared.
		recorder = recorderFor(1000, frames);
		recorder.startRecording();
		Thread.sleep(500);
		assertFalse(captureThreadsAlive());
		recorder.recording = false;
		recorder.recorder.release();
	}

	static void touch(TunnerView view, int action, long time, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, view.chordList.mBounds.exactCenterX(), y, 0));
	}

	@Test
	public void dragAndFlingScrollTheList() throws Exception {
		ActivityController<AudioTune> controller = startListening(AudioFeed.noise(0.1));
		TunnerView view = controller.get().getTunnerView();
		ScrollListView list = view.chordList;
		// Twenty items added under the lock give a content height to scroll through; setVisible(0,
		// false) brings it to 0, and showing the item again restores it.
		synchronized (list) {
			for (int i = 0; i < 20; i++) {
				list.addItem("C", 0);
			}
		}
		int range = list.mContentHeight;
		assertTrue(range > 0);
		list.setVisible(0, false);
		assertEquals(0, list.mContentHeight);
		list.setVisible(0, true);
		assertEquals(range, list.mContentHeight);
		float y = list.mBounds.exactCenterY();
		long t = SystemClock.uptimeMillis();

		touch(view, MotionEvent.ACTION_DOWN, t, y);
		// A slow drag of 30 px up over 500 ms scrolls by 30 and leaves no fling timer on release.
		touch(view, MotionEvent.ACTION_MOVE, t + 500, y - 30);
		assertEquals(30, list.mScrollPosition);
		touch(view, MotionEvent.ACTION_UP, t + 1000, y - 30);
		assertNull(list.mScrollTimer);

		touch(view, MotionEvent.ACTION_DOWN, t + 2000, y);
		// A fast drag of 40 px more in 10 ms brings the position to 70 and starts a fling.
		touch(view, MotionEvent.ACTION_MOVE, t + 2005, y - 20);
		touch(view, MotionEvent.ACTION_MOVE, t + 2010, y - 40);
		touch(view, MotionEvent.ACTION_UP, t + 2010, y - 40);
		int lifted = list.mScrollPosition;
		assertEquals(70, lifted);
		assertTrue(list.mFling);
		// The fling runs on the main looper. Idling it moves the position on, and after ten
		// seconds it has stopped at the end, which is the content height.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(200);
		assertTrue(list.mScrollPosition > lifted);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Thread.sleep(200);
		assertNull(list.mScrollTimer);
		assertEquals(range, list.mScrollPosition);
		controller.pause().destroy();
	}
}
