package app.audio.monitor;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import app.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Writes a Song as a single-track format 0 Standard MIDI File. All multi-byte fields are
 * big-endian, and one instance reuses its scratch buffers, so calls must not interleave.
 */
public class MidiFileWriter 
{
	public static class MidiHeader
	{
		public byte[] signature;
		public int headerLength;
		public short format;
		public short trackCount;
		public short division;
		
		/**
		 * Fixed MThd chunk: six data bytes, format 0, one track, 96 ticks per quarter note. The
		 * division must match the 96.0 used to compute msPerTick.
		 */
		public MidiHeader()
		{
			signature = new byte[4];
			signature[0] = 'M';
			signature[1] = 'T';
			signature[2] = 'h';
			signature[3] = 'd';
			
			headerLength = 6;
			format = 0x0000;
			trackCount = 0x0001;
			division = 96;
		}
	}
	
	public int noteCount = 0;
	public MidiHeader header = new MidiHeader();
	public RandomAccessFile file = null;
	public byte[] intBuffer = new byte[4];
	public byte[] eventBuffer = new byte[8];
	public String filePath = null;
	public int trackLengthOffset = 0;
	public int bytesWritten = 0;
	
	public int currentTick = 0;
	public int lastTick = 0;
	
	public Song song = null;
	public double msPerBeat = 1.0;
	public double msPerTick = 1.0;
	/**
	 * Song level that maps to full velocity; the fallback is used when the song reports zero or
	 * less.
	 */
	public int maxVelocity = 33000;
	
	public MidiFileWriter(Song song)
	{
		this.song = song;
	}
	
	/**
	 * Returns the written path, or null when there is no song, storage is not mounted, or writing
	 * fails. An existing file with the same minute-stamped name is replaced.
	 */
	public String saveToStorage(Context context) throws IOException
	{
		if(song == null)
		{
			return null;
		}
		
		// Must be set before writeTrack, which divides by it when scaling velocities.
		maxVelocity = song.maxLevel;
		
		if(maxVelocity <= 0)
		{
			maxVelocity = 33000;
		}
		
		String name = "unknown.mid";
		
		try
		{
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
			name = format.format(calendar.getTime());
			name += ".mid";
		}
		catch(Throwable t)
		{
			// consume
		}
		
		RandomAccessFile tmpFile = null;
		String saveFilePath = null;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// Starting in API 29 the file goes to the app's private external storage.
			String state = Environment.getExternalStorageState();
			
			if(Environment.MEDIA_MOUNTED.equals(state) == true)
			{
				File extFilesDir = context.getExternalFilesDir(null);
				String appDirPath = extFilesDir.getAbsolutePath();
				
				saveFilePath = StringHelper.concat3(appDirPath,"/",name);
				
				File saveFile = new File(saveFilePath);
				
				filePath = saveFilePath;
				
				if(saveFile.exists() == true)
				{
					saveFile.delete();
				}
				saveFile.createNewFile();
				
				tmpFile = new RandomAccessFile(saveFile,"rw");
			}
		}
		else
		{
			// Before API 29  we can create our own top-level directory in external storage.
		    String state = Environment.getExternalStorageState();
		    
		    if(Environment.MEDIA_MOUNTED.equals(state) == true)
		    {
		    	File storageDir = Environment.getExternalStorageDirectory();
		    	String dirPath = storageDir.getAbsolutePath();
		    	
		    	dirPath = StringHelper.concat3(dirPath,"/","ChordDetector");
		    	
		    	File dir = new File(dirPath);
		    	if(dir.exists() == false)
		    	{
		    		dir.mkdir();
		    	}
		    	
		    	saveFilePath = StringHelper.concat3(dirPath,"/",name);
		    	
		    	File saveFile = new File(saveFilePath);
		    	
		    	filePath = saveFilePath;
		    	
		    	if(saveFile.exists() == true)
		    	{
		    		saveFile.delete();
		    	}
		    	saveFile.createNewFile();
		    	
		    	tmpFile = new RandomAccessFile(saveFile,"rw");
		    }
		}

		if(tmpFile == null)
		{
			return null;
		}
		
		// Any failure after the file is opened leaves a partial file on disk but returns null.
		try
		{
			file = tmpFile;
			file.seek(0);
			writeHeader();
			writeTrack();
		}
		catch(Throwable t)
		{
			filePath = null;
			t.printStackTrace();
		}
		
		// This close runs outside the try, so it also runs after a failed write; an exception it
		// throws propagates to the caller.
		file.close();
		file = null;
		
		return filePath;
	}
	
	public final void writeHeader() throws IOException
	{
		file.write(header.signature);
		
		writeInt(header.headerLength);
		writeShort(header.format);
		writeShort(header.trackCount);
		writeShort(header.division);
	}
	
	/**
	 * Big-endian 32-bit, e.g. 6 -> 00 00 00 06.
	 */
	public void writeInt(int value) throws IOException
	{
		intBuffer[0] = (byte)((value >> 24) & 0xff);
		intBuffer[1] = (byte)((value >> 16) & 0xff);
		intBuffer[2] = (byte)((value >> 8) & 0xff);
		intBuffer[3] = (byte)(value & 0xff);
		
		file.write(intBuffer);
	}
	
	/**
	 * Velocity arrives on a 0..100 scale and is mapped to 1..127, e.g. 50 -> 63. The value is
	 * clamped to at least 1 because a Note On with velocity 0 means Note Off.
	 */
	public final void writeNoteOn(int deltaTime, int pitch, int velocity) throws IOException
	{
		bytesWritten += writeVarLength(deltaTime);
		
		eventBuffer[0] = (byte)0x90;
		eventBuffer[1] = (byte)pitch;
		
		velocity = (velocity * 127) / 100;
		
		if(velocity > 127)
		{
			velocity = 127;
		}
		else if(velocity <= 0)
		{
			velocity = 1;
		}
		
		eventBuffer[2] = (byte)velocity;
		file.write(eventBuffer,0,3);
		bytesWritten += 3;
	}
	
	public final void writeNoteOff(int deltaTime, int pitch) throws IOException
	{
		bytesWritten += writeVarLength(deltaTime);

		eventBuffer[0] = (byte)0x80;   // note off
		eventBuffer[1] = (byte)pitch;
		eventBuffer[2] = (byte)64;  // release velocity
		file.write(eventBuffer,0,3);
		bytesWritten += 3;
	}
	
	public void writeShort(int value) throws IOException
	{
		intBuffer[0] = (byte)((value >> 8) & 0xff);
		intBuffer[1] = (byte)(value & 0xff);
		
		file.write(intBuffer,0,2);
	}
	
	// This encoding method can handle up to a 28-bit unsigned number (which should be plenty to hold the
	// delta time). The maximum hex value this method can handle is 0xFFFFFFF. Return parameter is the
	// number of bytes written.
	public int writeVarLength(int value) throws IOException
	{
		// Example: 200 = 0x01 0x48 in 7-bit groups, so zeroValueCount is 2 and the bytes written
		// are 81 48.
		int bytesWritten = 0;

		// Encoding works as follows:
		// Start by dividing up the value into 7-bit parts
		intBuffer[0] = (byte)((value >> 21) & 0x7F);
		intBuffer[1] = (byte)((value >> 14) & 0x7f);
		intBuffer[2] = (byte)((value >> 7) & 0x7f);
		intBuffer[3] = (byte)(value & 0x7f);
		
		// Count the number of 0-value 7-bit parts at the beginning of the number (we will ignore them).
		int zeroValueCount = 0;
		// The last group is never skipped, so a value of 0 still writes one byte, 00.
		for(int i = 0;i < 3;i++)
		{
			if(intBuffer[i] != 0)
			{
				break;
			}
			zeroValueCount++;
		}
		
		// All parts (except the last one) get the MSB set to 1. This byte flags that the number keeps going.
		for(int i = 0;i < 3;i++)
		{
			intBuffer[i] |= (byte)0x80;
		}
		
		// The first non-zero 7-bit part is first available bit encoding byte.  Finally write the encoded
		// bytes. Ignore the 0-value bytes at the beginning (otherwise the number will become larger). And
		// the highest byte that has a value of 0 never gets written.
		file.write(intBuffer,zeroValueCount,4 - zeroValueCount);
		bytesWritten += (4 - zeroValueCount);
		
		return bytesWritten;
	}
	
	/**
	 * Returns the note with the smallest endTime, keeping the first on ties. Returns null for an
	 * empty list.
	 */
	public final SignalStats findEarliestEnd(ArrayList<SignalStats> notes)
	{
		long earliestEnd = -1;
		int count = notes.size();
		SignalStats earliestNote = null;
		
		if(count <= 0)
		{
			return null;
		}
		
		for(int i = 0;i < count;i++)
		{
			SignalStats note = notes.get(i);
			
			if((earliestEnd < 0) || (earliestEnd > note.endTime))
			{
				earliestEnd = note.endTime;
				earliestNote = note;		
			}
		}
		
		return earliestNote;
	}
	
	public final void endNote(SignalStats note) throws IOException
	{
		if(note == null)
		{
			return;
		}
		
		int pitch = Song.toMidiPitch(note.pitchClass);
		// Ticks are absolute from the start; only the difference from lastTick is written.
		// Clamping to 0 keeps delta times non-negative when events arrive out of order.
		currentTick = (int)(note.endTime / msPerTick);
		int timeDelta = currentTick - lastTick;
		if(timeDelta < 0)
		{
			timeDelta = 0;
		}
		writeNoteOff(timeDelta,pitch);
		lastTick = currentTick;
	}
	
	public final void writeTrack() throws IOException
	{
		SignalStats note = null;
		int pitch = 0;
		int velocity = 64;
		
		bytesWritten = 0;
		byte[] trackTag = new byte[4];
		trackTag[0] = 'M'; trackTag[1] = 'T'; trackTag[2] = 'r'; trackTag[3] = 'k';
		file.write(trackTag);
		
		// Offset of the MTrk length field: 8 bytes of MThd tag and length, plus 6 header bytes,
		// plus 4 tag bytes = 18. The placeholder written here is patched at the end.
		trackLengthOffset = header.headerLength + 8 + trackTag.length;
		writeInt(bytesWritten);
		
		int n,d;
		
		// Unknown codes fall back to 4/4.
		switch(song.timeSignature)
		{
		default:
		case 0: n = 4; d = 4; break;
		case 1: n = 3; d = 4; break;
		case 2: n = 2; d = 4; break;
		case 3: n = 5; d = 4; break;
		case 4: n = 6; d = 4; break;
		case 11: n = 5; d = 8; break;
		case 12: n = 7; d = 8; break;
		case 13: n = 9; d = 8; break;
		case 14: n = 12; d = 8; break;
		}
		
		int deltaTicks = currentTick - lastTick;
		bytesWritten += writeVarLength(deltaTicks);
		
		eventBuffer[0] = (byte)0xff;
		eventBuffer[1] = (byte)0x58;  // time signature
		eventBuffer[2] = (byte)0x04;
		eventBuffer[3] = (byte)n;
		
		int log2D = 2;
		switch(d)
		{
		default:
		case 4: log2D = 2; break;
		case 8: log2D = 3; break;
		case 16: log2D = 4; break;
		}
		eventBuffer[4] = (byte)log2D; // log2 of D  (2 -> 4)
		eventBuffer[5] = (byte)24; // MIDI clocks per metronome click
		eventBuffer[6] = (byte)8; // number of 32nd notes per MIDI quarter note
		
		file.write(eventBuffer,0,7);
		bytesWritten += 7;
		
		lastTick = currentTick;
		
		// Example: tempo 120 gives 500 ms per beat and about 5.21 ms per tick.
		msPerBeat = 60000.0 / song.tempo;
		
		// 1 MIDI tick -> X milliseconds / tick  (96 ticks per quarter note)
		msPerTick = msPerBeat / 96.0;			// milliseconds / tick
		
		// micro--seconds per beat   (1 beat == 1 quarter note)
		deltaTicks = currentTick - lastTick;
		bytesWritten += writeVarLength(deltaTicks);
		
		eventBuffer[0] = (byte)0xff;
		eventBuffer[1] = (byte)0x51;    // set tempo
		eventBuffer[2] = (byte)3;
		// Tempo meta event value in microseconds per quarter note, 3 bytes; 120 bpm -> 500000.
		int usPerBeat = (int)(6E7 / song.tempo);
		eventBuffer[3] = (byte)((usPerBeat >> 16) & 0xff);
		eventBuffer[4] = (byte)((usPerBeat >> 8) & 0xff);
		eventBuffer[5] = (byte)(usPerBeat & 0xff);
		file.write(eventBuffer,0,6);
		bytesWritten += 6;
		
		lastTick = currentTick;
		
		deltaTicks = currentTick - lastTick;
		bytesWritten += writeVarLength(deltaTicks);    // delta time = 0
		
		eventBuffer[0] = (byte)0xc0;   // program change
		eventBuffer[1] = (byte)1;      // program #1
		
		file.write(eventBuffer,0,2);
		bytesWritten += 2;
		
		noteCount = 0;
		
		ArrayList<SignalStats> activeNotes = new ArrayList<SignalStats>();
		SignalStats earliestNote = null;
		long nextEndTime = -1;
		
		// The song's notes are expected in startTime order; lastTick follows the note starts.
		int n_notes = song.notes.size();
		for(int i = 0;i < n_notes;i++)
		{
			note = song.notes.get(i);
			
			// Close any notes that end *before* this one starts
			while((nextEndTime > 0) && (nextEndTime < note.startTime))
			{
				endNote(earliestNote);
				activeNotes.remove(earliestNote);
				earliestNote = findEarliestEnd(activeNotes);
				
				if(earliestNote != null)
				{
					nextEndTime = earliestNote.endTime;
				}
				else
				{
					nextEndTime = -1;
				}
			}
			
			if(note != null)
			{
				currentTick = (int)(note.startTime / msPerTick);
				
				pitch = Song.toMidiPitch(note.pitchClass);
				
				int timeDelta = currentTick - lastTick;
				if(timeDelta < 0)
				{
					timeDelta = 0;
				}
				
				// Maps the level onto 0..100 relative to maxVelocity before writeNoteOn rescales
				// it.
				velocity = (note.peak * 100) / maxVelocity;   // scale velocity 0 -> 100
				
				writeNoteOn(timeDelta,pitch,velocity);
				lastTick = currentTick;
			}
			
			activeNotes.add(note);
			earliestNote = findEarliestEnd(activeNotes);
			if(earliestNote != null)
			{
				nextEndTime = earliestNote.endTime;
			}
			else
			{
				nextEndTime = -1;
			}
		}
		
		// Close every note still open, in end order
		while(earliestNote != null)
		{
			endNote(earliestNote);
			activeNotes.remove(earliestNote);
			earliestNote = findEarliestEnd(activeNotes);
		}
		
		// End of Track meta event, which every track must end with
		bytesWritten += writeVarLength(0);
		eventBuffer[0] = (byte)0xff;
		eventBuffer[1] = (byte)0x2f;
		eventBuffer[2] = (byte)0x00;
		file.write(eventBuffer,0,3);
		bytesWritten += 3;
		
		// Go back and overwrite the MTrk length with the count of event bytes written after it.
		file.seek(trackLengthOffset);
		writeInt(bytesWritten);
	}
}
