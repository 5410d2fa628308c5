package app.audio.monitor;

/**
 * Keeps the last five chords added and reports one only once it fills at least three slots.
 */
public class ChordHistory
{
	public Chord[] chords = new Chord[5];
	public int next = 0;
	public Chord last = null;

	public ChordHistory()
	{
		for (int i=0; i<chords.length; ++i) chords[i] = null;
		last = null;
	}

	public Chord add(Chord c)
	{
		// Null input returns null and leaves the history and the last chord unchanged.
		if (c == null) return null;
		chords[next] = c;
		++next;
		if (next >= chords.length) next = 0;
		// Check if the chord is present (enough). If it is, use it.
		int repeat = 0;
		for (int i=0; i<chords.length; ++i) {
			// Identity comparison, so only the same Chord instance counts as a repeat.
			if (chords[i] == c) ++repeat;
		}
		// Until a chord reaches three of five slots, the previously confirmed chord is returned.
		if (repeat > 2) last = c;
		return last;
	}
}
