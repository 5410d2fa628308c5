package com.soldabex.resonancechorddetector;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone for tests and the start: hands its samples to ShadowAudioRecord's reads, then
 * silence, at most 125 ms a read and in real time, as a device's capture does (Robolectric's
 * quarter-second minimum buffer would otherwise make AudioRecorder read a whole second at once,
 * and unpaced reads would run the stream's time far ahead of the test's). Also makes test sounds:
 * faint noise and chords of tones with a few harmonics.
 */
public class AudioFeed implements ShadowAudioRecord.AudioRecordSource {
	public static final int RATE = 44100;
	/**
	 * 44100 / 8 = 5512 samples, just under 125 ms.
	 */
	public static final int PERIOD = RATE / 8;
	public final short[] samples;
	public volatile int position = 0;
	/** Samples handed over, silence included, and the time in ms of the first read. */
	public long served = 0, started = 0;

	public AudioFeed(short[] samples) {
		this.samples = samples;
	}

	/** Feeds these samples to every AudioRecord that the app makes from now on. */
	public static AudioFeed install(short[] samples) {
		AudioFeed feed = new AudioFeed(samples);
		ShadowAudioRecord.setSourceProvider(record -> feed);
		return feed;
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		int size = Math.min(sizeInShorts, PERIOD);
		// After the end n is 0, so every read from then on is all silence.
		int n = Math.max(0, Math.min(size, samples.length - position));
		System.arraycopy(samples, position, audioData, offsetInShorts, n);
		java.util.Arrays.fill(audioData, offsetInShorts + n, offsetInShorts + size, (short) 0);
		position += n;
		if (served == 0) {
			started = System.currentTimeMillis();
		}
		// Silence counts too, so the pacing keeps going after the samples run out.
		served += size;
		// E.g. after four reads of 5512 = 22048 samples, a read returns no sooner than 499 ms
		// after the first one.
		long wait = started + served * 1000 / RATE - System.currentTimeMillis();
		try {
			Thread.sleep(Math.max(0, wait));
		} catch (InterruptedException e) {
			// Keeps the interrupt for the capture loop to see.
			Thread.currentThread().interrupt();
		}
		// Always a full read, never short.
		return size;
	}

	public boolean usedUp() {
		return position >= samples.length;
	}

	/** Tones of these frequencies, each with its 2nd and 3rd harmonic at half and a quarter. */
	public static short[] chord(double seconds, double... frequencies) {
		short[] out = new short[(int) (seconds * RATE)];
		for (int i = 0; i < out.length; i++) {
			double v = 0;
			for (double f : frequencies) {
				for (int h = 1; h <= 3; h++) {
					v += Math.sin(2 * Math.PI * f * h * i / RATE) / (1 << (h - 1));
				}
			}
			// One tone's harmonics sum to at most 1 + 0.5 + 0.25 = 1.75, so the peak stays within
			// 20000 for any number of tones.
			out[i] = (short) (v * 20000 / (frequencies.length * 1.75));
		}
		return out;
	}

	/** Faint noise, as a recording holds before anything is played. */
	public static short[] noise(double seconds) {
		// A fixed seed gives the same noise on every run; its standard deviation is 100.
		java.util.Random random = new java.util.Random(1);
		short[] out = new short[(int) (seconds * RATE)];
		for (int i = 0; i < out.length; i++) {
			out[i] = (short) (random.nextGaussian() * 100);
		}
		return out;
	}

	public static short[] join(short[]... parts) {
		int length = 0;
		for (short[] p : parts) {
			length += p.length;
		}
		short[] out = new short[length];
		int at = 0;
		for (short[] p : parts) {
			System.arraycopy(p, 0, out, at, p.length);
			at += p.length;
		}
		return out;
	}

	public static final double A3 = 220.0, C4 = 261.63, E4 = 329.63, G4 = 392.0;

	/** Half a second of noise, then C major, then A minor, two seconds each. */
	public static short[] cThenAm() {
		return join(noise(0.5), chord(2, C4, E4, G4), chord(2, A3, C4, E4));
	}
}
