package com.soldabex.resonancechorddetector;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -q -Prun test -Dwav=FILE): runs AudioTune in Robolectric with the microphone
 * granted and FILE (16-bit mono PCM WAV, 44.1 kHz) as its microphone, prints each chord that the
 * screen lists, saves a PNG of the screen and prints its path, then pauses and destroys it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	/** The samples of the WAV file's data chunk. */
	static short[] readWav(String path) throws Exception {
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
		// Chunks start after the 12-byte RIFF header, which holds "RIFF", the file size and
		// "WAVE".
		wav.position(12);
		while (wav.remaining() >= 8) {
			byte[] id = new byte[4];
			wav.get(id);
			int size = wav.getInt();
			if (new String(id, "US-ASCII").equals("data")) {
				// The declared size can exceed what a cut-off file still holds, so min keeps the
				// read inside the buffer; /2 turns bytes into 16-bit samples, and an odd last byte
				// is dropped.
				short[] samples = new short[Math.min(size, wav.remaining()) / 2];
				// The short view starts at the current position, just past the chunk header, and
				// keeps the buffer's little-endian order.
				wav.asShortBuffer().get(samples);
				return samples;
			}
			// Chunks are padded to an even length, so an odd size skips one more byte: a size of 5
			// moves 6.
			wav.position(wav.position() + size + (size & 1));
		}
		throw new IllegalArgumentException("no data chunk in " + path);
	}

	@Test
	public void run() throws Exception {
		AudioFeed feed = AudioFeed.install(readWav(System.getProperty("wav")));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		PrintStream out = System.out;
		// the detector prints a line for each block it analyses; the start prints only chords
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		ActivityController<AudioTune> controller = Robolectric.buildActivity(AudioTune.class).setup();
		// Runs the main-thread work that setup posted.
		shadowOf(Looper.getMainLooper()).idle();
		while (!feed.usedUp()) {
			Thread.sleep(50);
		}
		// Output stays silenced through this pause, so lines printed by analysis that finishes
		// late are dropped too.
		Thread.sleep(1000);
		System.setOut(out);
		TunnerView view = controller.get().getTunnerView();
		for (String name : ChordNamingTest.listed(view)) {
			out.println("chord: " + name);
		}
		// Runs pending main-thread work so the screen is current before it is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = controller.get().getWindow().getDecorView();
		// createBitmap throws if the decor view has not been laid out, since its width or height
		// would be 0.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream file = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		out.println("screen: " + png);
		controller.pause().destroy();
	}
}
