/*
 * A four-note chord whose matching is stricter than Chord's when 4 or 6 notes are heard.
 */
package app.audio.monitor;

public class SeventhChord extends Chord {
	public SeventhChord(String name, int n0, int n1, int n2, int n3)
	{
		this.name = name;
		notes = new int[4];
		notes[0] = n0;
		notes[1] = n1;
		notes[2] = n2;
		notes[3] = n3;
	}

	@Override
	public boolean matches(int[] heard, IntRingBuffer matcher)
	{
		if (!matcher.containsAll(notes)) return false;
		if (heard == null) return true;
		if (heard.length <= 0) return true;
		int nVR = ChordDetector.countValid(heard);
		int missLimit = 1;
		// Only 5 or 6 valid notes allow one stray note. C7 {0,4,7,10} accepts {0,4,7,10,2} but
		// rejects {0,4,7,2}, which has two misses against a limit of 1.
		if (nVR == 5 || nVR == 6) missLimit = 2;
		else if (nVR == 2 || nVR == 3 || nVR == 4) missLimit = 1;
		int misses = 0;
		for (int i=0; i<heard.length; ++i) {
			int n = heard[i];
			if (n < 0) continue;
			boolean found = false;
			for (int j=0; j<notes.length; ++j) {
				if (n == notes[j]) {
					found = true;
					break;
				}
			}
			if (!found) {
				++misses;
				if (misses >= missLimit) return false;
			}
		}
		return true;
	}
}
