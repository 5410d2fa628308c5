package app.audio.monitor;

/**
 * Fields start at zero and not dirty.
 */
public class DisplayState 
{
	public boolean active;
	public float scale = 0.0f;
	public int beat = 0;
	public int bar = 0;
	public int tick = 0;
	
	public boolean dirty = false;
	
	public DisplayState()
	{
		this.scale = 0.0f;
		
		this.beat = 0;
		this.bar = 0;
		this.tick = 0;
		
		this.dirty = false;
	}	
}
