package app.audio.monitor;

import java.util.ArrayList;

/**
 * A recording as MidiFileWriter reads it: notes in start order (times in ms from the start),
 * tempo in beats per minute, time signature code (0 = 4/4) and the highest note peak.
 */
public class Song
{
	public ArrayList<SignalStats> notes = new ArrayList<SignalStats>();
	public int tempo = 120;
	public int timeSignature = 0;
	/**
	 * The largest note peak; TunnerView.startChord raises it with each note, and the velocities
	 * are scaled against it.
	 */
	public int maxLevel = 0;

	/**
	 * A pitch class (C = 0) to its MIDI note in the octave from middle C, e.g. 9 -> 69.
	 */
	public static int toMidiPitch(int pitchClass)
	{
		return 60 + pitchClass;
	}
}
