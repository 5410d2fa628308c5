/*
 * Holds mutable per-item display values: an amplitude, a first and last window index, a hit count
 * and a dirty flag.
 */
package app.audio.monitor;

public class DisplayState 
{
	public boolean active;
	public float amplitude = 0.0f;
	public int firstWindow = 0;
	public int lastWindow = 0;
	public int hits = 0;
	
	public boolean dirty = false;
	
	public DisplayState()
	{
		this.amplitude = 0.0f;
		
		this.firstWindow = 0;
		this.lastWindow = 0;
		this.hits = 0;
		
		this.dirty = false;
	}	
}
