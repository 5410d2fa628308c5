/*
 * Drives recording end to end. Rec is pressed through the view's touch path, chords are fed as
 * sound, and the second press hands the song to the activity, whose toast, VIEW intent and written
 * file are checked. The file is read with Java Sound to list Note On and Note Off events and to
 * find the first note's tick. Two smaller tests check the rec button's drawing and the error path
 * without storage.
 */
package com.soldabex.resonancechorddetector;

import static com.soldabex.resonancechorddetector.ChordNamingTest.awaitListed;
import static com.soldabex.resonancechorddetector.ChordNamingTest.press;
import static com.soldabex.resonancechorddetector.ChordNamingTest.startListening;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;

import app.audio.monitor.RecordButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MidiRecordingTest {

	/** "on 60", "off 60", ... in the order the track holds them. */
	static List<String> noteEvents(File file) throws Exception {
		List<String> events = new ArrayList<>();
		Track track = MidiSystem.getSequence(file).getTracks()[0];
		for (int i = 0; i < track.size(); i++) {
			MidiEvent event = track.get(i);
			if (event.getMessage() instanceof ShortMessage) {
				ShortMessage m = (ShortMessage) event.getMessage();
				if (m.getCommand() == ShortMessage.NOTE_ON) {
					events.add("on " + m.getData1());
				} else if (m.getCommand() == ShortMessage.NOTE_OFF) {
					events.add("off " + m.getData1());
				}
			}
		}
		return events;
	}

	/** The tick of the track's first Note On. */
	static long firstNoteOnTick(File file) throws Exception {
		Track track = MidiSystem.getSequence(file).getTracks()[0];
		// Loops until a Note On is found; a track without one fails with an index exception from
		// track.get.
		for (int i = 0; ; i++) {
			MidiEvent event = track.get(i);
			if (event.getMessage() instanceof ShortMessage
					&& ((ShortMessage) event.getMessage()).getCommand() == ShortMessage.NOTE_ON) {
				return event.getTick();
			}
		}
	}

	@Test
	public void recordsTheChordsPlayedAndOpensTheMidiFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<AudioTune> controller = startListening(AudioFeed.noise(0.2));
		AudioTune activity = controller.get();
		TunnerView view = activity.getTunnerView();
		// the feed gives silence after its noise: rec is pressed after three seconds of it
		Thread.sleep(3000);
		press(view, view.recordButton);
		// State 2 means recording: onPressed has made a new Song and set recordStart.
		assertEquals(2, view.recordButton.state);
		AudioFeed.install(AudioFeed.cThenAm());
		assertEquals(List.of("C", "Am"), awaitListed(view, 2));
		press(view, view.recordButton);

		assertEquals("MIDI is ready", ShadowToast.getTextOfLatestToast());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("audio/midi", intent.getType());
		assertEquals("content", intent.getData().getScheme());
		// Pitches are pitch class plus 60, in each chord's note order: C E G gives 60 64 67 and A
		// C E gives 69 60 64.
		assertEquals(List.of("on 60", "on 64", "on 67", "off 60", "off 64", "off 67",
				"on 69", "on 60", "on 64", "off 69", "off 60", "off 64"),
				noteEvents(new File(activity.midiPath)));
		// the file starts at the press: C sounds half a second later and is named about one and a
		// half seconds after that (192 ticks a second), not after the quiet before the press
		long firstNoteOn = firstNoteOnTick(new File(activity.midiPath));
		// 576 ticks is three seconds at 192 ticks a second.
		assertTrue("first Note On at tick " + firstNoteOn, firstNoteOn < 576);
		controller.pause().destroy();
	}

	@Test
	public void recButtonDrawsItsLabelsAndDotWhateverItsText() {
		RecordButton button = new RecordButton(0);
		button.setBounds(new Rect(0, 0, 200, 80));
		// The labels do not depend on text: with "recording" set, the button still draws "rec",
		// "midi" and its dot, in that order.
		button.text = "recording";
		List<String> drawn = new ArrayList<>();
		button.draw(new Canvas() {
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}

			public void drawCircle(float x, float y, float radius, Paint paint) {
				drawn.add("dot");
			}
		});
		assertEquals(List.of("rec", "midi", "dot"), drawn);
	}

	@Test
	public void withoutStorageItSaysError() {
		// Two presses start and end a recording with storage unmounted; the result is an "Error"
		// toast and no started activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ActivityController<AudioTune> controller = startListening(AudioFeed.noise(0.2));
		TunnerView view = controller.get().getTunnerView();
		press(view, view.recordButton);
		press(view, view.recordButton);
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.pause().destroy();
	}
}
