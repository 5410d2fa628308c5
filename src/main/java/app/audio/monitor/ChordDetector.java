/*
 * Builds fixed tables of 24 triads, 12 dyads and 24 seventh chords over the twelve pitch classes,
 * then narrows them as notes arrive. Each active array holds indices into its table. resetActive
 * makes every chord a candidate again and clears the heard-note flags. Each filter call keeps only
 * the candidates whose matches accepts the given notes against the shared matcher. A list that
 * empties stays empty until resetActive, since filter skips it.
 */
package app.audio.monitor;

import app.util.StringHelper;

public class ChordDetector
{
	public Chord[] triads = null;

	public Chord[] dyads = null;

	public SeventhChord[] sevenths = null;

	public int[] activeTriads = null;
	public int activeTriadCount = 0;

	public int[] activeDyads = null;
	public int activeDyadCount = 0;

	public int[] activeSevenths = null;
	public int activeSeventhCount = 0;

	public int[] triadNotesHeard = new int[12];
	public int[] seventhNotesHeard = new int[12];

	public IntRingBuffer matcher = new IntRingBuffer();

	/**
	 * Maps 0 to 11 onto sharp-spelled note names; any other value gives null.
	 */
	public final String noteName(int note)
	{
		switch(note) {
			case 0:
				return "C";
			case 1:
				return "C#";
			case 2:
				return "D";
			case 3:
				return "D#";
			case 4:
				return "E";
			case 5:
				return "F";
			case 6:
				return "F#";
			case 7:
				return "G";
			case 8:
				return "G#";
			case 9:
				return "A";
			case 10:
				return "A#";
			case 11:
				return "B";
		}
		return null;
	}

	/**
	 * Counts the non-negative entries; null gives 0, and {3,-1,7} gives 2.
	 */
	public static int countValid(int[] r)
	{
		int n = 0;
		if (r == null) return 0;
		for (int v : r) { if (v >= 0) ++n; }
		return n;
	}

	public ChordDetector()
	{
		// Even slots hold the major triad and odd slots the minor triad of each root. Each
		// interval rises with the root and is reset to 0 on reaching 12, which equals taking it
		// mod 12. For F, root 5, the fifth has reached 12 and becomes 0, giving {5,9,0}.
		triads = new Chord[24];
		// Root, major third, fifth and minor third.
		int root = 0;
		int majorThird = root + 4;
		int fifth = majorThird + 3;
		int minorThird = root + 3;
		for (int i=0; i<triads.length; i += 2, ++root, ++majorThird, ++fifth, ++minorThird) {
			if (root > 11) root = 0;
			if (majorThird > 11) majorThird = 0;
			if (fifth > 11) fifth = 0;
			if (minorThird > 11) minorThird = 0;
			String mn = noteName(root);
			if (mn == null) continue;
			String m_mn = StringHelper.concat(mn, "m");
			triads[i+0] = new Chord(mn, root, majorThird, fifth);
			triads[i+1] = new Chord(m_mn, root, minorThird, fifth);
		}
		// Power chords pair a root with its fifth, named with a 5 suffix and wrapped the same way,
		// so G5 is {7,2}.
		dyads = new Chord[12];
		root = 0;
		fifth = root + 7;
		for (int i=0; i<dyads.length; i++, ++root, ++fifth) {
			if (root > 11) root = 0;
			if (fifth > 11) fifth = 0;
			String mn = noteName(root);
			if (mn == null) continue;
			String m5n = StringHelper.concat(mn, "5");
			dyads[i] = new Chord(m5n, root, fifth);
		}
		sevenths = new SeventhChord[24];
		root = 0;
		majorThird = root + 4;
		minorThird = root + 3;
		fifth = root + 7;
		int minorSeventh = root + 10;
		 // Even slots are dominant sevenths (root, 4, 7, 10) and odd slots minor sevenths (root,
		 // 3, 7, 10), before wrapping.
		 for (int i=0; i<sevenths.length; i += 2, ++root, ++fifth, ++majorThird, ++minorThird, ++minorSeventh) {
			if (root > 11) root = 0;
			if (fifth > 11) fifth = 0;
			if (majorThird > 11) majorThird = 0;
			if (minorThird > 11) minorThird = 0;
			// The minor seventh wraps as early as root 2, which makes D7 {2,6,9,0}.
			if (minorSeventh > 11) minorSeventh = 0;
			String mn = noteName(root);
			if (mn == null) continue;
			String m7n = StringHelper.concat(mn, "m7");
			String dm7n = StringHelper.concat(mn, "7");
			sevenths[i+0] = new SeventhChord(dm7n, root, majorThird, fifth, minorSeventh);
			sevenths[i+1] = new SeventhChord(m7n, root, minorThird, fifth, minorSeventh);
		}
		activeTriads = new int[24]; // Max possible triads.
		activeDyads = new int[12]; // Max possible dyads.
		activeSevenths = new int[24]; // Max possible sevenths.
		resetActive();
	}
	
	public final void resetActive()
	{
		final int nT = activeTriads.length;
		final int nD = activeDyads.length;
		final int nS = activeSevenths.length;
		int i = 0;
		for (i=0; i<nT; ++i) {
			activeTriads[i] = i;
		}
		activeTriadCount = nT;
		for (i=0; i<nD; ++i) {
			activeDyads[i] = i;
		}
		activeDyadCount = nD;
		for (i=0; i<nS; ++i) {
			activeSevenths[i] = i;
		}
		activeSeventhCount = nS;
		
		final int nTriadNotes = triadNotesHeard.length;
		for (i=0; i<nTriadNotes; ++i) triadNotesHeard[i] = 0;
		final int nSeventhNotes = seventhNotesHeard.length;
		for (i=0; i<nSeventhNotes; ++i) seventhNotesHeard[i] = 0;
	}

	/**
	 * The three passes of filter share this array; 24 slots fit the largest table.
	 */
	public int[] scratch = new int[24];

	/**
	 * Each pass tests the current candidates against r. It copies the survivors through scratch,
	 * in their order, back to the front of the active array.
	 */
	public final void filter(int[] r)
	{
		if (activeTriadCount > 0) {
			int n = 0;
			for (int i=0; i<activeTriadCount; ++i) {
				final int idx = activeTriads[i];
				Chord chord =  triads[idx];
				if (chord.matches(r, matcher)) {
					scratch[n] = idx;
					++n;
				}
			}
			if (n <= 0) {
				activeTriadCount = 0;
			}
			else {
				for (int i=0; i<n; ++i) activeTriads[i] = scratch[i];
				activeTriadCount = n;
			}
			// Marks the notes of r as heard, stopping at the first value outside 0 to 11. This
			// runs even when the pass just emptied the list; dyads record no notes.
			if (r != null) {
				for (int i : r) {
					if (i < 0 || i >= 12) break;
					triadNotesHeard[i] = 1;
				}
			}
		}
		if (activeDyadCount > 0) {
			int n = 0;
			for (int i=0; i<activeDyadCount; ++i) {
				final int idx = activeDyads[i];
				Chord chord =  dyads[idx];
				if (chord.matches(r, matcher)) {
					scratch[n] = idx;
					++n;
				}
			}
			if (n <= 0) {
				activeDyadCount = 0;
			}
			else {
				for (int i=0; i<n; ++i) activeDyads[i] = scratch[i];
				activeDyadCount = n;
			}
		}
		if (activeSeventhCount > 0) {
			int n = 0;
			for (int i=0; i<activeSeventhCount; ++i) {
				final int idx = activeSevenths[i];
				Chord chord = sevenths[idx];
				if (chord.matches(r, matcher)) {
					scratch[n] = idx;
					++n;
				}
			}
			if (n <= 0) {
				activeSeventhCount = 0;
			}
			else {
				for (int i=0; i<n; ++i) activeSevenths[i] = scratch[i];
				activeSeventhCount = n;
			}
			if (r != null) {
				for (int i : r) {
					if (i < 0 || i >= 12) break;
					seventhNotesHeard[i] = 1;
				}
			}
		}
	}
}
