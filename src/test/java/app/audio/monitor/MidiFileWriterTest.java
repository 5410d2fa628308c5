/*
 * Checks MidiFileWriter's bytes directly. Each test points the writer's file at a temporary file,
 * calls the write steps it needs, then closes the file and reads it back. The second test also
 * parses the result with Java Sound to read the Note On velocities.
 */
package app.audio.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

public class MidiFileWriterTest {

	static byte[] written(MidiFileWriter writer, File file) throws Exception {
		writer.file.close();
		return Files.readAllBytes(file.toPath());
	}

	static MidiFileWriter writerTo(File file, Song song) throws Exception {
		MidiFileWriter writer = new MidiFileWriter(song);
		writer.file = new RandomAccessFile(file, "rw");
		return writer;
	}

	@Test
	public void writesVariableLengthNumbers() throws Exception {
		File file = File.createTempFile("varlen", ".bin");
		MidiFileWriter writer = writerTo(file, new Song());
		// Seven bits go in each byte, with the high bit set on every byte but the last: 127 fits
		// in one byte, 128 is 0x81 0x00, and 200 = 1 × 128 + 72 is 0x81 0x48. The return value
		// counts the bytes written.
		assertEquals(1, writer.writeVarLength(0));
		assertEquals(1, writer.writeVarLength(127));
		assertEquals(2, writer.writeVarLength(128));
		assertEquals(2, writer.writeVarLength(200));
		assertArrayEquals(new byte[] { 0, 0x7f, (byte) 0x81, 0, (byte) 0x81, 0x48 }, written(writer, file));
	}

	static SignalStats note(int pitchClass, int level, long start, long end) {
		SignalStats note = new SignalStats();
		note.pitchClass = pitchClass;
		note.peak = level;
		note.startTime = start;
		note.endTime = end;
		return note;
	}

	@Test
	public void writesHeaderTrackLengthAndScaledVelocities() throws Exception {
		Song song = new Song();
		song.maxLevel = 20000;
		song.notes.add(note(0, 20000, 0, 500));
		song.notes.add(note(4, 10000, 0, 500));
		song.notes.add(note(7, 0, 0, 500));
		song.notes.add(note(9, 40000, 600, 900));
		File file = File.createTempFile("song", ".mid");
		MidiFileWriter writer = writerTo(file, song);
		// maxVelocity is set by hand to the song's maxLevel, the peak that maps to velocity 127.
		writer.maxVelocity = song.maxLevel;
		writer.writeHeader();
		writer.writeTrack();
		byte[] bytes = written(writer, file);

		// The header is chunk length 6, format 0, one track and 96 ticks per quarter note. The
		// track length after MTrk covers everything past its 22 bytes of header and length, and
		// the track closes with the end-of-track meta event.
		assertArrayEquals(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k' },
				Arrays.copyOf(bytes, 18));
		assertEquals(bytes.length - 22, ByteBuffer.wrap(bytes, 18, 4).getInt());
		assertArrayEquals(new byte[] { (byte) 0xff, 0x2f, 0 }, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));

		// 20000 of 20000 gives 127 and 10000 gives 63 rather than 64, so the scaling rounds down.
		List<Integer> velocities = new ArrayList<>();
		Track track = MidiSystem.getSequence(file).getTracks()[0];
		for (int i = 0; i < track.size(); i++) {
			if (track.get(i).getMessage() instanceof ShortMessage) {
				ShortMessage m = (ShortMessage) track.get(i).getMessage();
				if (m.getCommand() == ShortMessage.NOTE_ON) {
					velocities.add(m.getData2());
				}
			}
		}
		// full level, half, none (kept at 1) and above the maximum (kept at 127)
		assertEquals(List.of(127, 63, 1, 127), velocities);
	}
}
