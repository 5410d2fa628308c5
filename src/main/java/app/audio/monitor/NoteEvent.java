/*
 * Plain holder for one note's channel, tick, pitch, millisecond times, velocity and note arrays.
 */
package app.audio.monitor;

public class NoteEvent
{
	public int channel = -1;
	public long tick = 0;
	public int pitch = 0;
	public double startMs = 0;
	public double endMs = 0;
	public int velocity = 0;
	public int[] chordNotes = null;
	public int[] candidateNotes = null;
}
