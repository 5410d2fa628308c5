/*
 * Represents a chord as a name and its pitch classes. matches decides whether the chord fits the
 * notes heard and the matcher's contents.
 */
package app.audio.monitor;

public class Chord
{
	public String name = "";
	public int[] notes = null;

	public Chord() {
	}

	public Chord(String name, int n0, int n1)
	{
		this.name = name;
		notes = new int[2];
		notes[0] = n0;
		notes[1] = n1;
	}

	public Chord(String name, int n0, int n1, int n2)
	{
		this.name = name;
		notes = new int[3];
		notes[0] = n0;
		notes[1] = n1;
		notes[2] = n2;
	}
	
	public boolean matches(int[] heard, IntRingBuffer matcher)
	{
		if (!matcher.containsAll(notes)) return false;
		if (heard == null) return true;
		if (heard.length <= 0) return true;
		int nVR = ChordDetector.countValid(heard);
		int missLimit = 1;
		// The more valid notes are heard, the more stray notes are tolerated. With 4 or 5 valid
		// notes the limit is 2, so C major {0,4,7} still matches {0,4,7,2} with its single miss.
		if (nVR == 6) missLimit = 3;
		else if (nVR == 4 || nVR == 5) missLimit = 2;
		else if (nVR == 2 || nVR == 3) missLimit = 1;
		else missLimit = 1;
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
