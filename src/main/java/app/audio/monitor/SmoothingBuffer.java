/*
 * Circular float buffer that PitchDetector decays and adds samples into; limit, ten below the
 * length, marks where ten writes still fit without wrapping.
 */
package app.audio.monitor;

public class SmoothingBuffer {
	public float[]     buffer = null;
	public int         writePos = 0;
	public int         limit = 0;
	public float       level = 0f;
	public float       decay = 0.80f;
	
	public SmoothingBuffer(int size) {
		buffer = new float[size];
		limit = buffer.length - 10;
		reset();
	}
	
	public void reset() {
		int size = buffer.length;
		
		for (int i = 0; i < size; i++) {
			buffer[i] = 0f;
		}
		writePos = 0;
	}
}
