/*
 * Follows the amplitude envelope of incoming sample blocks and, while a note sounds, feeds the
 * samples into a bank of decaying circular buffers before asking the tracker for a spectrum.
 * processSamples walks a block in steps of lag samples and keeps a running peak. It treats a step
 * whose peak exceeds three times the previous step's as an onset, and calls onPitch(0, 0, true)
 * once the peak falls below this.peak / scale. The constructor sizes one SmoothingBuffer per
 * candidate period from the sample rate; state keeps these buffers, their levels and the boundary
 * across calls.
 */
package app.audio.monitor;

public class PitchDetector {
	public PitchTracker   state = new PitchTracker();
	/**
	 * Highest peak seen since construction; it only rises, except for the reset to 28000 below,
	 * and is passed to detectPitch.
	 */
	public int            peakHold = 0;
	public short[]        window = null;
	public int            windowCount = 0;
	public int            sampleRate  = 22050;
	public int            sampleBits = 8;
	/**
	 * Divisor for the gate below: 50 for 16-bit input, 18 for fewer bits.
	 */
	public int            minLag = 50;
	public int            maxLag = 70;
	public short          peak = 0;
	/**
	 * Taken from minLag at field initialization, so it is 50 until the first onset copies the
	 * constructor's minLag.
	 */
	public double         scale = minLag;
	public PitchListener  listener = null;
	public int            lastPeak = 0;
	/**
	 * True while waiting for an onset, false while a note is being tracked.
	 */
	public boolean        attack = true;
	public int            frameCounter = 0;
	public boolean        decayEnabled = false;
	public long           timestamp = 0;
	
	public static interface PitchListener {
		public void onSpectrum(double[] spectrum, double[] amplitudes, double[] levels, float threshold, float level, int boundary, long timestamp);
		public void onPitch(int pitch, double amp, boolean clear);
	}
	
	public PitchDetector(int sampleRate, int sampleBits, PitchListener listener) {
		this.sampleRate = sampleRate;
		this.sampleBits = sampleBits;
		if (this.sampleBits < 16)
			minLag = 18;
		this.listener = listener;
		timestamp = 0;
		peakHold = 0;
		lastPeak = 0;
		peak = 0;
		PitchTracker   ts = this.state;
		
		ts.sampleRate = sampleRate;
		
		// At 22050 Hz: lim 315, llim 315 - 29 = 286, ulim 315 - 147 = 168.
		int     lim = (int)(sampleRate / 70.0);
		int     llim = lim - (int)(sampleRate / 750.0);
		int     ulim = lim - (int)(sampleRate / 150.0);
		
		ts.boundary = ulim;
		// Buffer i has length lim - i, from 315 down to 30 at 22050 Hz (periods of 70 Hz to 735
		// Hz), so a signal repeating every that many samples adds up in place; boundary marks
		// buffer 168, length 147, a 150 Hz period.
		ts.frames = new SmoothingBuffer[llim];
		ts.levels = new double[llim];
		for (int i = 0; i < ts.frames.length; i++) {
			ts.frames[i] = new SmoothingBuffer(lim - i);
		}
		for (int i = 0; i < ts.tracks.length; i++) {
			ts.tracks[i] = new DisplayState();
		}
		for (int i = 0; i < ts.frames.length; i++) {
			ts.frames[i].reset();
		}
	}
	
	public void processSamples(short[] samples, int count, long timestamp) {
		int             lag;
		double[]        spectrum;
		
		this.window = samples;
		this.windowCount = count;
		this.timestamp = timestamp;
		lag = this.state.getPeriodLimit();
		
		short      sample;
		// the peak is carried over from one window to the next
		short      peak = 0;
		
		// Each step covers lag samples from i; a tail shorter than lag is not processed.
		for (int i = 0; (i + lag) <= windowCount;) {
			int   winEnd = i + lag;
			
			if (winEnd > windowCount)
				winEnd = windowCount;
			int   scanEnd = winEnd + lag;
			
			// Looks ahead at the next lag samples when they fit, so the peak rises before their
			// step; the last full step scans itself.
			if (scanEnd <= windowCount) {
				for (int j = winEnd; j < scanEnd; j++) {
					sample = window[j];
					if (peak < sample)
						peak = sample;
				}
			}
			else {
				for (int j = i; j < winEnd; j++) {
					sample = window[j];
					if (peak < sample)
						peak = sample;
				}
			}
			if (attack) {
				// Onset: a step's peak above three times the previous step's, e.g. 1200 after 350.
				if (lastPeak > 0 && peak > (lastPeak * 3f)) {
					attack = false;
					this.peak = peak;
					scale = minLag;
					frameCounter = 0;
					if (decayEnabled && peakHold > 28000)
						if (peak > peakHold / maxLag && this.peak < (peakHold / 5)) {
							peakHold = 28000;
							decayEnabled = false;
						}
				}
			}
			if (peak > this.peak) {
				if (peak > peakHold)
					peakHold = peak;
				this.peak = peak;
			}
			// With this.peak 20000 and scale 50, a step stays active while its peak is at least
			// 400; below that, silence is reported and attack rearms.
			if (!attack && peak != 0 && peak >= (this.peak / scale)) {
				// A jump past 2.8 times the previous step's peak resets the reference peak to this
				// one.
				if (peak > (lastPeak * 2.8)) {
					this.peak = peak;
					frameCounter = 0;
				}
				
				PitchTracker   ts = this.state;
				short[]        samps = window;
				int            available = winEnd - i;
				
				if (available <= 0) {
					spectrum = ts.detectPitch(peakHold);
				}
				else {
					SmoothingBuffer[]   frames = ts.frames;
					int                 frameCount = frames.length;
					// Each sample is added into every buffer after the slot it lands in is scaled
					// by 0.97.
					float               factor = 0.97f;
					int                 byCount = 10;
					int                 end = i + available;
					// Ten samples per pass: with available 315 from i 0, passes start at 0, 10 and
					// so on up to 300, and the tail loop takes 310 to 314.
					int                 endTrack = end - byCount;
					int                 track;
					
					ts.reserved += 1;
					if ((ts.reserved % byCount) == 0) {
						ts.reserved = 0;
					}
					for (track = i; track < endTrack;) {
						float   v0 = samps[track++];
						float   v1 = samps[track++];
						float   v2 = samps[track++];
						float   v3 = samps[track++];
						float   v4 = samps[track++];
						float   v5 = samps[track++];
						float   v6 = samps[track++];
						float   v7 = samps[track++];
						float   v8 = samps[track++];
						float   v9 = samps[track++];
						
						for (int j = 0; j < frameCount; j++) {
							SmoothingBuffer   sb = frames[j];
							float[]           buf = sb.buffer;
							int               writePos = sb.writePos;
							
							// Below length - 10, ten writes fit without a wrap check; the else
							// branch wraps after each write.
							if (writePos < sb.limit) {
								buf[writePos] = (buf[writePos] * factor) + v0; writePos += 1; sb.writePos = writePos; buf[writePos] = (buf[writePos] * factor) + v1; writePos += 1; sb.writePos = writePos; buf[writePos] = (buf[writePos] * factor) + v2; writePos += 1; sb.writePos = writePos;
								buf[writePos] = (buf[writePos] * factor) + v3; writePos += 1; sb.writePos = writePos; buf[writePos] = (buf[writePos] * factor) + v4; writePos += 1; sb.writePos = writePos; buf[writePos] = (buf[writePos] * factor) + v5; writePos += 1; sb.writePos = writePos;
								buf[writePos] = (buf[writePos] * factor) + v6; writePos += 1; sb.writePos = writePos; buf[writePos] = (buf[writePos] * factor) + v7; writePos += 1; sb.writePos = writePos; buf[writePos] = (buf[writePos] * factor) + v8; writePos += 1; sb.writePos = writePos;
								buf[writePos] = (buf[writePos] * factor) + v9; writePos += 1; sb.writePos = writePos;
							}
							else {
								buf[writePos] = (buf[writePos] * factor) + v0; writePos += 1; sb.writePos = writePos; if (sb.writePos >= buf.length) sb.writePos = 0; buf[sb.writePos] = (buf[sb.writePos] * factor) + v1; sb.writePos += 1; if (sb.writePos >= buf.length) sb.writePos = 0; buf[sb.writePos] = (buf[sb.writePos] * factor) + v2; sb.writePos += 1; if (sb.writePos >= buf.length) sb.writePos = 0;
								buf[sb.writePos] = (buf[sb.writePos] * factor) + v3; sb.writePos += 1; if (sb.writePos >= buf.length) sb.writePos = 0; buf[sb.writePos] = (buf[sb.writePos] * factor) + v4; sb.writePos += 1; if (sb.writePos >= buf.length) sb.writePos = 0; buf[sb.writePos] = (buf[sb.writePos] * factor) + v5; sb.writePos += 1; if (sb.writePos >= buf.length) sb.writePos = 0;
								buf[sb.writePos] = (buf[sb.writePos] * factor) + v6; sb.writePos += 1; if (sb.writePos >= buf.length) sb.writePos = 0; buf[sb.writePos] = (buf[sb.writePos] * factor) + v7; sb.writePos += 1; if (sb.writePos >= buf.length) sb.writePos = 0; buf[sb.writePos] = (buf[sb.writePos] * factor) + v8; sb.writePos += 1; if (sb.writePos >= buf.length) sb.writePos = 0;
								buf[sb.writePos] = (buf[sb.writePos] * factor) + v9; sb.writePos += 1; if (sb.writePos >= buf.length) sb.writePos = 0;
							}
						}
					}
					for (; track < end;) {
						float   v = samps[track++];
						
						for (int j = 0; j < frameCount; j++) {
							SmoothingBuffer   sb = frames[j];
							float[]           buf = sb.buffer;
							int               writePos = sb.writePos;
							
							buf[writePos] = (buf[writePos] * factor) + v;
							sb.writePos += 1;
							if (sb.writePos >= buf.length)
								sb.writePos = 0;
						}
					}
					spectrum = ts.detectPitch(peakHold);
				}
				// Cycles 0 to 12; set back to 0 on onset and on each 2.8 times jump.
				frameCounter += 1;
				if (frameCounter > 12)
					frameCounter = 0;
				// Step time in ms: timestamp 44100 and i 0 at 22050 Hz give 2000.
				listener.onSpectrum(spectrum, state.amplitudes, state.levels, state.threshold, state.level, state.boundary, ((this.timestamp + i) * 1000L) / sampleRate);
			}
			else {
				listener.onPitch(0, 0d, true);
				attack = true;
			}
			lastPeak = peak;
			i += lag;
		}
	}
}
