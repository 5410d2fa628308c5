/*
 * Holds the twelve sharp-spelled pitch-class names, indexed from 0 (C) to 11 (B), and a bounds
 * rectangle.
 */
package app.audio.monitor;

import android.graphics.Rect;

public class NoteNames 
{
	public Rect bounds = new Rect();
	
	public String[] noteNames;
	
	public NoteNames()
	{
		noteNames = new String[12];
		noteNames[0] = "C"; noteNames[1] = "C#"; noteNames[2] = "D"; noteNames[3] = "D#"; noteNames[4] = "E"; noteNames[5] = "F";
		noteNames[6] = "F#"; noteNames[7] = "G"; noteNames[8] = "G#"; noteNames[9] = "A"; noteNames[10] = "A#"; noteNames[11] = "B";
	}
	
	public void setBounds(Rect b)
	{
		// Copies the coordinates instead of keeping the caller's Rect, and a null argument leaves
		// the old bounds in place.
		if(b != null)
		{
			bounds.set(b);
		}
	}
	
	public void setEnabled(boolean value)
	{
		
	}
	
	public void findNote(String pc)
	{
		if(pc == null)
		{
			return;
		}
		
		int n = 0;
		int count = noteNames.length;
		
		for(n = 0;n < count;n++)
		{
			int cmp = pc.compareTo(noteNames[n]);
			
			if(cmp == 0)
			{
				break;
			}
		}
	}
}
