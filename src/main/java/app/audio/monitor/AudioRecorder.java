/*
 * Captures mono microphone audio on a record thread and hands fixed-size frames to a listener on a
 * separate consumer thread. startRecording tries sample rate and encoding pairs until an
 * AudioRecord initializes, builds a ring of ten AudioFrame slots and starts the record thread.
 * recordLoop fills the slot at writeIndex and commits it once analyzeSize samples are in, starting
 * the consumer on the first commit. consumeLoop takes slots in the same order at readIndex and
 * clears each ready flag after onSamples returns, which is what frees a slot for reuse. Both sides
 * poll the ready flags every 4 ms rather than being notified.
 */
package app.audio.monitor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

public class AudioRecorder {
    /**
     * Callbacks run on different threads: getAnalizeBufSize on the record thread, onSamples on the
     * consumer thread, onFormatSet on the thread calling startRecording.
     */
    public static interface RecordListener {
        public void onFormatSet(int sampleRate, int sampleFormat);
        /**
         * samples is the slot's own array and is refilled once this returns, so keep no reference
         * to it; count is sampleCount, not the array length.
         */
        public void onSamples(short[] samples, int count, long timestamp);
        public int  getAnalizeBufSize();
    }
    
    public class ConsumerTask implements Runnable {
        public void run() {
            consumeLoop();
        }
    }
    public class ConsumerThread extends Thread {
        public ConsumerThread() {
            super(new ConsumerTask());
        }
    }
    
    /**
     * ready is the handoff flag, true from commit until the consumer is done with the frame; it is
     * volatile so each thread sees the other's write without a lock.
     */
    public static class AudioFrame {
        public short[] samples = null;
        public long timestamp = 0;
        public volatile boolean ready = false;
        
        public AudioFrame(int size) {
            samples = new short[size];
            ready = false;
        }
    }
    /**
     * Only the record thread moves writeIndex and only the consumer moves readIndex, so the
     * indexes need no lock while both run; slots stay null until startRecording fills them.
     */
    public class BufferQueue {
        public AudioFrame[] slots = null;
        public Object       waitLock = new Object();
        public int          capacity = 10;
        public int          readIndex = 0;
        public int          writeIndex = 0;
        
        public BufferQueue() {
            slots = new AudioFrame[capacity];
        }
        /**
         * Spins in 4 ms waits while the write slot still holds an unread frame, so the recorder
         * stalls rather than overwrite data the consumer has not taken; stops waiting once
         * recording ends.
         */
        public AudioFrame acquire() {
            AudioFrame item = slots[writeIndex];
            
            while (item.ready && recording) {
                waitForSlot();
            }
            return item;
        }
        /**
         * Marks the current write slot ready and advances, wrapping from 9 to 0; acquire must
         * follow so the recorder waits until the new slot is free.
         */
        public void commit() {
            AudioFrame item = slots[writeIndex];
            item.ready = true;
            writeIndex += 1;
            if (writeIndex >= capacity)
                writeIndex = 0;
        }
        /**
         * Nothing notifies waitLock, so this acts as a 4 ms sleep; an interrupt just ends the wait
         * early.
         */
        public void waitForSlot() {
            synchronized (waitLock) {
                try {
                    waitLock.wait(4);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }
    public class RecordTask implements Runnable {
        public void run() {
            recordLoop();
        }
    }
    public class RecordThread extends Thread {
        public RecordThread() {
            super(new RecordTask());
        }
    }
    
    /**
     * Static, so every instance shares the format last chosen by startRecording.
     */
    public static int        sampleRate = 22050;
    public static int        encoding = AudioFormat.ENCODING_PCM_16BIT;
    public AudioRecord       recorder = null;
    /**
     * Samples per frame and per read pass; also the buffer size handed to AudioRecord.
     */
    public int               bufferSize = 0;
    /**
     * Samples the consumer is told each committed frame holds, taken from the listener and capped
     * at bufferSize.
     */
    public int               analyzeSize = 0;
    public volatile boolean  recording = false;
    public short[]           samples = null;
    /**
     * Written by the record thread before startConsumer and read by the consumer for onSamples.
     */
    public int               sampleCount = 0;
    public Object            recordLock = new Object();
    public Object            consumeLock = new Object();
    public volatile boolean  consuming = false;
    public RecordListener    listener = null;
    /**
     * Non-null while a consumer runs; consumeLoop clears it on exit so startConsumer can start
     * another.
     */
    public ConsumerThread    consumerThread = null;
    public BufferQueue       buffer = null;
    
    public AudioRecorder(RecordListener listener) {
        this.listener = listener;
    }
    
    public void consumeLoop() {
        AudioFrame    frame = null;
        
        synchronized (consumeLock) {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                
                while (consuming) {
                    // take the next frame committed by the recorder, waiting until it is filled or
                    // consuming ends
                    if (!consuming) {
                        frame = null;
                    }
                    else {
                        // The slot at readIndex is always the oldest committed frame not yet
                        // handed out.
                        frame = buffer.slots[buffer.readIndex];
                        while (!frame.ready && consuming) {
                            buffer.waitForSlot();
                        }
                    }
                    if (frame != null && frame.ready) {
                        samples  = frame.samples;
                        listener.onSamples(samples, sampleCount, frame.timestamp);
                        // hand the slot back to the recorder
                        buffer.slots[buffer.readIndex].ready = false;
                        buffer.readIndex += 1;
                        if (buffer.readIndex >= buffer.capacity)
                            buffer.readIndex = 0;
                        continue;
                    }
                    if (!consuming)
                        break;
                }
                consumerThread = null;
            }
            catch (Throwable e) {
                e.printStackTrace();
                consumerThread = null;
            }
            // Wakes any thread waiting on consumeLock for this consumer to finish.
            consumeLock.notifyAll();
        }
    }
    
    public void recordLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        
        int          read = 0;
        int          offset = 0;
        int          toRead = 0;
        // Reads land in temp and are copied to the frame at offset, so every frame's data starts
        // at index 0.
        short[]      temp = new short[bufferSize];
        long         timestamp = 0;
        AudioFrame   frame = buffer.acquire();
        
        // E.g. bufferSize 2756 and a listener asking for 4096 gives analyzeSize 2756.
        analyzeSize = listener.getAnalizeBufSize();
        if (analyzeSize > bufferSize)
            analyzeSize = bufferSize;
        
        frame.timestamp = 0;
        while (recording) {
            try {
                offset = 0;
                // offset + toRead stays equal to bufferSize, so a read never runs past the end of
                // frame.samples.
                toRead = bufferSize;
                while (recording && toRead > 0) {
                    read = recorder.read(temp, 0, toRead);
                    // an error code means this recorder delivers nothing more: capture ends
                    if (read < 0) {
                        recording = false;
                        break;
                    }
                    if (read > 0) {
                        System.arraycopy(temp, 0, frame.samples, offset, read);
                    }
                    offset += read;
                    // timestamp counts every sample read since capture began, including samples
                    // beyond analyzeSize that the consumer is never told about.
                    timestamp += read;
                    toRead -= read;
                    // A frame is handed over once analyzeSize samples or more are in it; the
                    // consumer is told to read only analyzeSize of them.
                    if (offset >= analyzeSize) {
                        // E.g. analyzeSize 2048 and reads of 1500: the second read brings offset
                        // to 3000, the frame is committed with sampleCount 2048 and its last 952
                        // samples go unreported.
                        buffer.commit();
                        frame = buffer.acquire();
                        sampleCount = analyzeSize;
                        // The new frame's timestamp is the sample position where its data begins.
                        frame.timestamp = timestamp;
                        startConsumer();
                        offset = 0;
                        toRead = bufferSize;
                    }
                }
                // Reached only when analyzeSize is 0 or less, since each in-loop commit resets
                // offset to 0 and an uncommitted offset stays below analyzeSize.
                if (offset >= analyzeSize) {
                    sampleCount = analyzeSize;
                    buffer.commit();
                    frame = buffer.acquire();
                    frame.timestamp = timestamp;
                    startConsumer();
                }
            }
            catch (Throwable e) {
                // A throwing read or callback is printed; the outer loop then restarts at offset 0
                // in the same frame.
                e.printStackTrace();
            }
        }
    }
    
    public void startRecording() {
        // A new queue on each call; its slots are allocated only once a recorder initializes.
        this.buffer = new BufferQueue();
        // try sample rates and encodings until a recorder initializes
        loop: for (int loop = 0; ; ) {
            try {
                switch (loop) {
                case 0: sampleRate = 44100; encoding = AudioFormat.ENCODING_PCM_16BIT; break;
                case 1: sampleRate = 22050; encoding = AudioFormat.ENCODING_PCM_16BIT; break;
                case 2: sampleRate = 44100; encoding = AudioFormat.ENCODING_PCM_8BIT; break;
                case 3: sampleRate = 32000; encoding = AudioFormat.ENCODING_PCM_16BIT; break;
                case 4: sampleRate = 32000; encoding = AudioFormat.ENCODING_PCM_8BIT; break;
                case 5: sampleRate = 22050; encoding = AudioFormat.ENCODING_PCM_8BIT; break;
                case 6: sampleRate = 16000; encoding = AudioFormat.ENCODING_PCM_16BIT; break;
                case 7: sampleRate = 16000; encoding = AudioFormat.ENCODING_PCM_8BIT; break;
                case 8: sampleRate = 11025; encoding = AudioFormat.ENCODING_PCM_16BIT; break;
                case 9: sampleRate = 11025; encoding = AudioFormat.ENCODING_PCM_8BIT; break;
                case 10: sampleRate = 8000; encoding = AudioFormat.ENCODING_PCM_16BIT; break;
                case 11: sampleRate = 8000; encoding = AudioFormat.ENCODING_PCM_8BIT; break;
                default:
                    break loop;
                }
                // About 125 ms of audio: 44100 gives 5512 samples, 22050 gives 2756; if the
                // platform minimum is larger, twice that minimum is used.
                bufferSize = sampleRate * 125 / 1000;
                int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, encoding);
                
                if (bufferSize < minSize)
                    bufferSize = minSize * 2;
                
                // Advanced before the constructor runs, so a throwing constructor still moves on
                // to the next candidate.
                loop++;
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                           sampleRate,
                                           AudioFormat.CHANNEL_IN_MONO,
                                           encoding,
                                           bufferSize
                                          );
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    recorder.release();
                    continue;
                }
                
                // Frames are sized to the chosen bufferSize, so they can only be made after a
                // recorder has initialized.
                buffer.readIndex = 0;
                buffer.writeIndex = 0;
                for (int i = 0; i < buffer.capacity; i++) {
                    buffer.slots[i] = null;
                }
                for (int i = 0; i < buffer.capacity; i++) {
                    buffer.slots[i] = new AudioFrame(bufferSize);
                }
                break;
            }
            catch (Throwable e) {
            }
        }
        // no candidate initialized (the microphone is busy or not allowed): nothing is started
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED)
            return;
        try {
            listener.onFormatSet(sampleRate, 16);
        }
        catch (Throwable e) {
        }
        
        // recording must be true before the record thread starts, or recordLoop exits at once.
        recorder.startRecording();
        recording = true;
        
        Thread rt = new RecordThread();
        rt.setPriority(Thread.NORM_PRIORITY);
        rt.start();
    }
    
    /**
     * Called after each commit; returns at once while a consumer exists, so only the first commit
     * of a run starts one.
     */
    public final void startConsumer() {
        if (consumerThread != null)
            return;
        if (!recording)
            return;
        
        synchronized (recordLock) {
            consuming = true;
            consumerThread = new ConsumerThread();
            consumerThread.setPriority(Thread.NORM_PRIORITY);
            consumerThread.start();
        }
    }
}
