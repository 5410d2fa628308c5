/*
 * Holds a paint, the current key and a drawing offset. updateKey shifts the offset by 100 when the
 * root moves to an adjacent note.
 */
package app.audio.monitor;

import android.graphics.Paint;
import android.graphics.Rect;

public class ChordPainter
{
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public int key = 0;

	public double offset = 0.0;
	
	public float baseline = 0;
	public Rect bounds = new Rect();

	public void onOffsetChanged(double offset)
	{
	}

	public void updateKey(double width, double height, String chordName, int root, String keyName, String modeName)
	{
		int note = root % 12;
		int curNote = this.key % 12;
		int dist = this.key - root;
		// Only a one-semitone move counts: going from key 4 to root 5 lowers the offset by 100,
		// and the reverse raises it.
		if (note != curNote && (dist < 0 ? -dist : dist) < 2) {
			if (root > this.key) {
				this.offset -= 100;
			}
			else if (root < this.key) {
				this.offset += 100;
			}
		}
		this.key = root;
	}

	public ChordPainter() {
		paint.setColor(0xeededede);
		baseline = 0;
	}
}
