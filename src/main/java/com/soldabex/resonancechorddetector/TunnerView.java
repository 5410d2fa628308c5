/*
 * Samples reach onSamples from the capture thread and go through PitchDetector. They come back in
 * onSpectrum as peak frequencies, which become pitch classes, are narrowed to chord roots by the
 * tracker, matched by the chord detector and steadied by the history before show updates the drawn
 * state. init must run before the view is sized, drawn or touched, because those paths use the
 * painters, list and buttons it creates. startListening and stopListening keep at most one
 * AudioRecorder, and onFormatSet must come before the other recorder callbacks so that detector
 * exists. The rec button switches song between a fresh Song and null, and the finished one goes to
 * the activity.
 */
package com.soldabex.resonancechorddetector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.audio.monitor.AudioRecorder;
import app.audio.monitor.Chord;
import app.audio.monitor.ChordDetector;
import app.audio.monitor.ChordHistory;
import app.audio.monitor.ChordPainter;
import app.audio.monitor.DotIndicator;
import app.audio.monitor.NoteNames;
import app.audio.monitor.PitchClassTracker;
import app.audio.monitor.PitchDetector;
import app.audio.monitor.RecordButton;
import app.audio.monitor.ScrollListView;
import app.audio.monitor.SignalStats;
import app.audio.monitor.Song;
import app.audio.monitor.TouchButton;

import java.util.ArrayList;

/**
 * The screen: joins the microphone (AudioRecorder), the chord naming chain (PitchDetector,
 * PitchClassTracker, ChordDetector, ChordHistory) and what is drawn (chord name, notes, chord
 * list, rec button and the "..." indicator). The audio callbacks run on AudioRecorder's consumer
 * thread; what they share with drawing and the buttons is guarded by chordList and redrawn with
 * postInvalidate. While the rec button is active, the chords become the notes of a Song.
 */
public class TunnerView extends View implements AudioRecorder.RecordListener,
		PitchDetector.PitchListener, ScrollListView.ScrollListener, TouchButton.ButtonListener {

	public AudioTune activity = null;
	public ChordDetector chordDetector = null;
	public ChordHistory chordHistory = null;
	public PitchClassTracker pitchClassTracker = null;
	public ChordPainter chordPainter = null;
	public NoteNames noteNames = null;
	public ScrollListView chordList = null;
	public RecordButton recordButton = null;
	public DotIndicator dotIndicator = null;
	public AudioRecorder recorder = null;
	public PitchDetector detector = null;
	/**
	 * The last chord given to show; onSpectrum compares against it so the list gets one entry per
	 * change rather than one per frame.
	 */
	public Chord shownChord = null;
	/**
	 * The names of the current chord roots in pitch-class order, drawn under the chord name.
	 */
	public String notesText = "";
	/**
	 * Non-null only while recording; onPressed swaps it, and onSpectrum and startChord add to it,
	 * all under the chordList lock.
	 */
	public Song song = null;
	/**
	 * The stream time at the rec press; note times are stored relative to it, so a recording
	 * starts near zero.
	 */
	public long recordStart = 0;
	public long lastTimestamp = 0;
	/**
	 * The chord whose notes are in soundingNotes; it is null after endChord, so the next named
	 * chord, even the same one, opens new notes.
	 */
	public Chord recordChord = null;
	/**
	 * The notes of recordChord in the song; each frame that still names the chord moves their
	 * endTime on.
	 */
	public ArrayList<SignalStats> soundingNotes = new ArrayList<SignalStats>();

	public TunnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The indices 0 and 1 given to the button and the indicator are how onPressed tells them
	 * apart, and both report to this view.
	 */
	public void init(AudioTune activity) {
		this.activity = activity;
		chordDetector = new ChordDetector();
		chordHistory = new ChordHistory();
		pitchClassTracker = new PitchClassTracker();
		chordPainter = new ChordPainter();
		noteNames = new NoteNames();
		chordList = new ScrollListView(this);
		chordList.init(activity);
		recordButton = new RecordButton(0);
		recordButton.text = recordButton.primaryText;
		recordButton.listener = this;
		dotIndicator = new DotIndicator(1);
		dotIndicator.listener = this;
	}

	/**
	 * Starts listening unless it already does.
	 */
	public void startListening() {
		// Only one recorder at a time: a call while one exists does nothing.
		if (recorder != null) {
			return;
		}
		recorder = new AudioRecorder(this);
		recorder.startRecording();
	}

	/**
	 * Stops listening: the capture loops are told to end and the AudioRecord is released.
	 */
	public void stopListening() {
		AudioRecorder r = recorder;
		if (r == null) {
			return;
		}
		// The field is cleared first so startListening can make a new recorder, while the local
		// copy keeps hold of the one being shut down.
		recorder = null;
		r.recording = false;
		r.consuming = false;
		r.recorder.stop();
		r.recorder.release();
	}

	@Override
	public void onFormatSet(int sampleRate, int sampleFormat) {
		detector = new PitchDetector(sampleRate, sampleFormat, this);
	}

	@Override
	public int getAnalizeBufSize() {
		// Depends on onFormatSet having created detector; the analysis window is the detector's
		// period limit.
		return detector.state.getPeriodLimit();
	}

	@Override
	public void onSamples(short[] samples, int count, long timestamp) {
		// every frame, sounding or not, moves the stream's time on (samples to ms as onSpectrum's)
		synchronized (chordList) {
			lastTimestamp = timestamp * 1000 / detector.sampleRate;
		}
		detector.processSamples(samples, count, timestamp);
	}

	/**
	 * A frequency in Hz to its pitch class, C = 0 ... B = 11, e.g. 261.6 -> MIDI 60 -> 0.
	 */
	public static int pitchClass(double frequency) {
		// Rounds 12 times log2(f / 440) to the nearest semitone, adds A4's MIDI number 69 and
		// keeps the place in the octave: 440 gives 69 % 12 = 9, and 329.63 gives 64 % 12 = 4.
		// Below about 8.2 Hz the sum is negative, and Java's % then returns a negative class.
		return ((int) Math.round(12 * Math.log(frequency / 440) / Math.log(2)) + 69) % 12;
	}

	@Override
	public void onSpectrum(double[] spectrum, double[] amplitudes, double[] levels, float threshold,
			float level, int boundary, long timestamp) {
		// A null spectrum gives an empty array and a non-positive frequency gives -1, so the
		// tracker still counts a tick on silent frames.
		int[] pitches = new int[spectrum == null ? 0 : spectrum.length];
		for (int i = 0; i < pitches.length; i++) {
			pitches[i] = spectrum[i] > 0 ? pitchClass(spectrum[i]) : -1;
		}
		pitchClassTracker.update(pitches);
		int[] roots = pitchClassTracker.chordRoots;
		ChordDetector cd = chordDetector;
		// The matcher gathers the roots frame after frame, and filter narrows the active candidate
		// lists in place; they only shrink until resetActive refills them.
		cd.matcher.addAll(roots);
		cd.filter(roots);
		Chord candidate = null;
		// Triads win over sevenths and sevenths over dyads, each taking its first still-active
		// entry; with nothing left, the lists are refilled so the next frame can match again.
		if (cd.activeTriadCount > 0) {
			candidate = cd.triads[cd.activeTriads[0]];
		} else if (cd.activeSeventhCount > 0) {
			candidate = cd.sevenths[cd.activeSevenths[0]];
		} else if (cd.activeDyadCount > 0) {
			candidate = cd.dyads[cd.activeDyads[0]];
		} else {
			cd.resetActive();
		}
		// The history names a chord once it fills three of its last five slots and keeps the last
		// named chord until another does; a null candidate returns null. So chord may differ from
		// candidate.
		Chord chord = chordHistory.add(candidate);
		// Time, song and sounding notes change only under this lock, which onPressed and drawing
		// also take.
		synchronized (chordList) {
			lastTimestamp = timestamp;
			if (song != null && chord != null) {
				long time = timestamp - recordStart;
				// A new chord closes the old notes and opens one note per chord note at this time.
				// Then every sounding note, new ones included, takes this time as its end, so a
				// chord named for a single frame has zero length.
				if (chord != recordChord) {
					endChord();
					startChord(chord, time);
				}
				for (SignalStats note : soundingNotes) {
					note.endTime = time;
				}
			}
		}
		// show takes the lock itself; the comparison with shownChord keeps repeated frames of the
		// same chord out of the list.
		if (chord != null && chord != shownChord) {
			show(chord, roots);
		}
	}

	/**
	 * One note per chord note (its pitch class, the detector's peak), from time on.
	 */
	public void startChord(Chord chord, long time) {
		// Callers hold the chordList lock and have checked that song is non-null. Each note takes
		// the detector's current peak as its level, and maxLevel keeps the largest peak seen.
		recordChord = chord;
		for (int pitchClass : chord.notes) {
			SignalStats note = new SignalStats();
			note.pitchClass = pitchClass;
			note.peak = detector.peak;
			note.startTime = time;
			song.notes.add(note);
			soundingNotes.add(note);
			song.maxLevel = Math.max(song.maxLevel, note.peak);
		}
	}

	/**
	 * The sounding chord's notes keep the last time it was still the chord as their end.
	 */
	public void endChord() {
		// Only the list is cleared; the notes stay in song.notes with the endTime that the last
		// frame gave them.
		soundingNotes.clear();
		recordChord = null;
	}

	public void show(Chord chord, int[] roots) {
		// The first chord note is the root, and the suffix is the name after the root's name: "Am"
		// with root 9 named "A" gives "m".
		int root = chord.notes[0];
		String rootName = noteNames.noteNames[root];
		chordPainter.updateKey(getWidth(), getHeight(), chord.name, root, rootName,
				chord.name.substring(rootName.length()));
		StringBuilder notes = new StringBuilder();
		// The roots are listed in pitch-class order, not in tracker order, and -1 never matches:
		// roots {9, 0, 4} give "C E A".
		for (int pc = 0; pc < 12; pc++) {
			for (int r : roots) {
				if (r == pc) {
					notes.append(noteNames.noteNames[pc]).append(' ');
					break;
				}
			}
		}
		synchronized (chordList) {
			shownChord = chord;
			notesText = notes.toString().trim();
			// The new name is appended and selected as the last visible item, and the list is
			// scrolled to its content height, which is its end, so the newest chord is in view.
			chordList.addItem(chord.name, 0);
			chordList.mSelectedItem = chordList.mVisibleItems.size() - 1;
			chordList.setScrollOffset(chordList.mContentHeight);
		}
		// postInvalidate, because this runs on the consumer thread and not the UI thread.
		postInvalidate();
	}

	@Override
	public void onPitch(int pitch, double amp, boolean clear) {
		// A clear drops the active candidates and ends the recorded chord, so the same chord heard
		// again afterwards starts new notes.
		if (clear) {
			chordDetector.resetActive();
			synchronized (chordList) {
				endChord();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The layout is in units of an eighth of the shorter side. For 800 by 1280, unit 100 puts
		// the indicator at 700..800 top right, the chord band at 100..400 with baseline 350, the
		// notes at 400..500, the list from 525 to 1130, and the rec button at 25..225 across and
		// 1155..1255 down.
		int unit = Math.min(w, h) / 8;
		dotIndicator.bounds.set(w - unit, 0, w, unit);
		recordButton.setBounds(new Rect(unit / 4, h - unit * 5 / 4, unit * 9 / 4, h - unit / 4));
		chordPainter.bounds.set(0, unit, w, unit * 4);
		chordPainter.baseline = unit * 3.5f;
		noteNames.setBounds(new Rect(0, unit * 4, w, unit * 5));
		synchronized (chordList) {
			// The list's bounds change under the lock, then its content height is recomputed and
			// the current position is applied again against the new size.
			chordList.mBounds.set(unit / 4, unit * 21 / 4, w - unit / 4, h - unit * 3 / 2);
			chordList.updateContentHeight();
			chordList.setScrollOffset(chordList.mScrollPosition);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xff1c2024);
		Paint paint = chordPainter.paint;
		paint.setTextAlign(Paint.Align.CENTER);
		// The chord name is sized to 80% of its band and the notes to 60% of theirs, with the
		// notes' baseline a quarter band above the bottom. These and the list are read under the
		// lock that the consumer thread writes under.
		synchronized (chordList) {
			if (shownChord != null) {
				paint.setTextSize(chordPainter.bounds.height() * 0.8f);
				canvas.drawText(shownChord.name, chordPainter.bounds.centerX(), chordPainter.baseline, paint);
				paint.setTextSize(noteNames.bounds.height() * 0.6f);
				canvas.drawText(notesText, noteNames.bounds.centerX(), noteNames.bounds.bottom
						- noteNames.bounds.height() / 4f, paint);
			}
			chordList.draw(canvas);
		}
		recordButton.draw(canvas);
		dotIndicator.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each control gets every event, and the list takes its events under the lock because show
		// changes it from the consumer thread; returning true keeps the rest of each gesture
		// coming to this view.
		recordButton.onTouchEvent(event, 0);
		dotIndicator.onTouchEvent(event, 0);
		synchronized (chordList) {
			chordList.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public void onPressed(int index) {
		// The button's state after the press decides the step: state 2 starts a new song, and any
		// other state ends recording. In both cases the open chord is ended and recordStart moves
		// to the latest stream time.
		if (index == recordButton.index) {
			Song recorded;
			synchronized (chordList) {
				recorded = song;
				endChord();
				song = recordButton.state == 2 ? new Song() : null;
				recordStart = lastTimestamp;
			}
			// The finished song is handed over outside the lock, so the audio callbacks that wait
			// on it are not held up by loading.
			if (recorded != null) {
				activity.loadMidi(recorded, true);
			}
		} else if (index == dotIndicator.index) {
			activity.showAboutDialog();
		}
	}

	@Override
	public void onReleased(int index) {
	}

	@Override
	public void onChanged() {
		postInvalidate();
	}

	@Override
	public void onScroll(int offset) {
	}
}
