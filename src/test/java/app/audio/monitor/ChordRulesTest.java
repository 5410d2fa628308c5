/*
 * Unit tests for the chord-naming chain on its own, without Android. They cover chord matching
 * against heard notes and the matcher, the detector's narrowing candidate lists, the history's
 * steadying, the pitch-class tracker's window and the pitch detector on synthetic tones. Fields
 * such as the active counts and the tracker arrays are read and set directly, so the tests also
 * pin down those layouts.
 */
package app.audio.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules that chord naming rests on. */
public class ChordRulesTest {

	/**
	 * A matcher that has seen these notes, as ChordDetector's matcher has after addAll.
	 */
	static IntRingBuffer matcherOf(int... notes) {
		IntRingBuffer matcher = new IntRingBuffer();
		matcher.addAll(notes);
		return matcher;
	}

	/**
	 * A chord matches only if each of its notes is heard and held by the matcher. The number of
	 * other entries it tolerates grows with the number of heard entries, and a repeated note
	 * counts. At six entries a triad passes with two strays and a seventh chord does not.
	 */
	@Test
	public void chordsAllowStraysByTheNumberOfHeardNotes() {
		IntRingBuffer matcher = matcherOf(0, 4, 7, 2, 9, 11, 5);
		Chord c = new Chord("C", 0, 4, 7);
		assertTrue(c.matches(new int[] { 0, 4, 7, -1 }, matcher));
		assertFalse(c.matches(new int[] { 0, 4, 2 }, matcher));          // 3 heard: no stray
		assertTrue(c.matches(new int[] { 0, 4, 7, 2 }, matcher));        // 4 heard: one stray
		assertFalse(c.matches(new int[] { 0, 4, 7, 2, 9 }, matcher));    // 5 heard: not two
		assertTrue(c.matches(new int[] { 0, 4, 7, 7, 2, 9 }, matcher));  // 6 heard: two strays
		assertFalse(c.matches(new int[] { 0, 4, 7 }, matcherOf(0, 4))); // the matcher lacks G

		SeventhChord c7 = new SeventhChord("Cmaj7", 0, 4, 7, 11);
		assertFalse(c7.matches(new int[] { 0, 4, 7, 2 }, matcher));      // 4 heard: no stray
		assertTrue(c7.matches(new int[] { 0, 4, 7, 11, 2 }, matcher));   // 5 heard: one stray
		assertFalse(c7.matches(new int[] { 0, 4, 7, 11, 2, 9 }, matcher));
	}

	@Test
	public void filterNarrowsUntilResetActive() {
		ChordDetector detector = new ChordDetector();
		int[] cMajor = { 0, 4, 7, -1 };
		detector.matcher.addAll(cMajor);
		// On a fresh detector every list is full; one filter on C E G leaves only the C triad, and
		// no dyad or seventh survives.
		detector.filter(cMajor);
		assertEquals(1, detector.activeTriadCount);
		assertEquals("C", detector.triads[detector.activeTriads[0]].name);
		assertEquals(0, detector.activeSeventhCount);
		assertEquals(0, detector.activeDyadCount);

		// A minor after C major: C no longer matches and the emptied list stays empty
		int[] aMinor = { 9, 0, 4, -1 };
		// The matcher keeps what it heard before, so it now holds C, E, G and A.
		detector.matcher.addAll(aMinor);
		detector.filter(aMinor);
		assertEquals(0, detector.activeTriadCount);
		// A second filter cannot bring anything back, because filter only removes.
		detector.filter(aMinor);
		assertEquals(0, detector.activeTriadCount);

		detector.resetActive();
		// resetActive refills the lists to all 24 triads, 12 dyads and 24 sevenths.
		assertEquals(24, detector.activeTriadCount);
		assertEquals(12, detector.activeDyadCount);
		assertEquals(24, detector.activeSeventhCount);
		detector.filter(aMinor);
		assertEquals(1, detector.activeTriadCount);
		assertEquals("Am", detector.triads[detector.activeTriads[0]].name);
		// the matcher still holds G, so Am7 matches too: triads are named before sevenths
		assertEquals("Am7", detector.sevenths[detector.activeSevenths[0]].name);
	}

	@Test
	public void dominantSeventhsHoldTheMinorSeventh() {
		ChordDetector detector = new ChordDetector();
		// The sevenths start with C7 on 0, 4, 7, 10; filtering on exactly those notes leaves that
		// one seventh, so Cmaj7 with 11 does not match in its place.
		assertEquals("C7", detector.sevenths[0].name);
		assertArrayEquals(new int[] { 0, 4, 7, 10 }, detector.sevenths[0].notes);
		int[] c7 = { 0, 4, 7, 10 };
		detector.matcher.addAll(c7);
		detector.filter(c7);
		assertEquals(1, detector.activeSeventhCount);
		assertEquals("C7", detector.sevenths[detector.activeSevenths[0]].name);
	}

	@Test
	public void historyNamesAChordOnceItFillsThreeOfFiveSlots() {
		ChordHistory history = new ChordHistory();
		Chord c = new Chord("C", 0, 4, 7);
		Chord am = new Chord("Am", 9, 0, 4);
		// Three adds of C name it. An Am then keeps C, and a null candidate answers null. The next
		// Am still answers C, though only two of the last five slots hold C. Am is named on its
		// third add.
		assertNull(history.add(c));
		assertNull(history.add(c));
		assertSame(c, history.add(c));
		assertSame(c, history.add(am));
		assertNull(history.add(null));
		assertSame(c, history.add(am));
		assertSame(am, history.add(am));
	}

	static int[] sortedRoots(PitchClassTracker tracker) {
		// Only the first three roots are compared, and they are sorted so that their order does
		// not matter.
		int[] roots = Arrays.copyOf(tracker.chordRoots, 3);
		Arrays.sort(roots);
		return roots;
	}

	@Test
	public void trackerRanksTheTopThreeClassesPresentOverSevenTicks() {
		PitchClassTracker tracker = new PitchClassTracker();
		tracker.update(new int[] { 0, 4, 7, 2 });
		assertArrayEquals(new int[] { -1, -1, -1 }, sortedRoots(tracker)); // one tick is not enough
		tracker.update(new int[] { 0, 4, 7 });
		tracker.update(new int[] { 0, 4, 7 });
		assertArrayEquals(new int[] { 0, 4, 7 }, sortedRoots(tracker));   // D, heard once, is left out
		for (int i = 0; i < 3; i++) {
			tracker.update(new int[] { 9, 0, 4 });
		}
		// G is gone after three ticks without it, A is in after two
		assertArrayEquals(new int[] { 0, 4, 9 }, sortedRoots(tracker));
		// Empty updates still count as ticks, so three of them clear all roots.
		for (int i = 0; i < 3; i++) {
			tracker.update(new int[0]);
		}
		assertArrayEquals(new int[] { -1, -1, -1 }, sortedRoots(tracker));
	}

	@Test
	public void detectorFindsASteadyTonesFrequency() {
		final double[] found = new double[50];
		PitchDetector detector = new PitchDetector(44100, 16, new PitchDetector.PitchListener() {
			public void onSpectrum(double[] spectrum, double[] amplitudes, double[] levels, float threshold,
					float level, int boundary, long timestamp) {
				if (spectrum != null) {
					// Each non-null spectrum overwrites found, so the assertion sees the last one.
					System.arraycopy(spectrum, 0, found, 0, found.length);
				}
			}

			public void onPitch(int pitch, double amp, boolean clear) {
			}
		});
		// Blocks are the detector's period limit. The first frame is a faint repeating ramp, then
		// 19 frames of a 440 Hz sine at amplitude 12000. Its phase runs on across frames through
		// t, so the tone has no jumps at block edges.
		int block = detector.state.getPeriodLimit();
		short[] samples = new short[block];
		for (int frame = 0; frame < 20; frame++) {
			for (int i = 0; i < block; i++) {
				long t = (long) frame * block + i;
				samples[i] = (short) (frame == 0 ? (i % 7) * 30 : 12000 * Math.sin(2 * Math.PI * 440 * t / 44100));
			}
			detector.processSamples(samples, block, (long) frame * block);
		}
		boolean near440 = false;
		for (double f : found) {
			// Any entry within 3% passes, that is from 426.8 to 453.2 Hz.
			near440 |= Math.abs(f - 440) < 440 * 0.03;
		}
		assertTrue(Arrays.toString(found), near440);
	}

	@Test
	public void detectorAnalysesEveryBlockOfALongWindowLookingAheadOneBlock() {
		final int[] spectra = { 0 };
		PitchDetector detector = new PitchDetector(44100, 16, new PitchDetector.PitchListener() {
			public void onSpectrum(double[] spectrum, double[] amplitudes, double[] levels, float threshold,
					float level, int boundary, long timestamp) {
				spectra[0]++;
			}

			public void onPitch(int pitch, double amp, boolean clear) {
			}
		});
		// The quiet block goes first at timestamp 0. The window follows at timestamp block, as one
		// call four blocks long, so the detector has to split it itself.
		int block = detector.state.getPeriodLimit();
		short[] quiet = new short[block];
		Arrays.fill(quiet, (short) 100);
		detector.processSamples(quiet, block, 0);
		// four blocks, the third one loud: its onset is seen from the second block on
		short[] window = new short[4 * block];
		Arrays.fill(window, (short) 100);
		for (int i = 2 * block; i < 3 * block; i++) {
			window[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 44100));
		}
		detector.processSamples(window, window.length, block);
		// Only the second to fourth window blocks give spectra; neither the lone quiet block nor
		// the first window block does.
		assertEquals(3, spectra[0]);
	}

	@Test
	public void trackerKeepsTheFiveStrongestOfMoreResults() {
		// The tracker is built by hand: 25 frames whose buffers are made with 100 + i, level slots
		// to match, and a fresh DisplayState for each track.
		PitchTracker tracker = new PitchTracker();
		tracker.frames = new SmoothingBuffer[25];
		tracker.levels = new double[25];
		for (int i = 0; i < tracker.frames.length; i++) {
			tracker.frames[i] = new SmoothingBuffer(100 + i);
		}
		for (int i = 0; i < tracker.tracks.length; i++) {
			tracker.tracks[i] = new DisplayState();
		}
		// a weak window at the boundary, then six peaks of rising strength 16 ... 21, apart
		tracker.frames[0].buffer[0] = 10 * 16;
		// The peaks sit at frames 1, 3, 5, 7, 9 and 11, so none is next to another. A buffer value
		// of 16 times the strength reads back as that strength: 336 gives 21.
		for (int k = 0; k < 6; k++) {
			tracker.frames[1 + 2 * k].buffer[0] = (16 + k) * 16;
		}
		tracker.detectPitch(1);
		assertEquals(5, tracker.count);
		assertArrayEquals(new double[] { 21, 20, 19, 18, 17 }, Arrays.copyOf(tracker.amplitudes, 5), 0.001);
		// The strongest peak, 21, is at frame 11, built with 111, and its period comes out as
		// 22050 / 111; strength 16 is the one dropped.
		assertEquals(22050.0 / 111, tracker.periods[0], 0.001);
	}
}
