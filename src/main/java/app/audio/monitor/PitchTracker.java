/*
 * Scores a bank of analysis windows and picks the strongest as results. Each window is a
 * SmoothingBuffer whose buffer length stands for one candidate rate. detectPitch rates every
 * window from its buffer and weights that rating by the window's decay to get its level. It then
 * either returns early, or scans for runs of windows above a threshold and matches those runs to
 * tracks kept across calls. Results go into the shared periods and amplitudes arrays, which it
 * returns; count is set only on the final path. Every return path calls adjustAmplitudes, which
 * resets or raises each window's decay and so changes the weighting in the next call.
 */
package app.audio.monitor;

public class PitchTracker {
    public int sampleRate = 22050;
    /**
     * frames and levels start null and must be set before detectPitch is called. levels must be at
     * least as long as frames, since each window's level is copied into it by index.
     */
    public SmoothingBuffer[] frames = null;
    public double[] levels = null;
    /**
     * These are parallel result arrays: entry i holds sampleRate divided by a window's buffer
     * length, plus that window's amplitude. The 50 slots cap the results of one call.
     */
    public double[] periods = new double[50];
    public double[] amplitudes = new double[50];
    public int count = 0;
    /**
     * Scratch space for keeping the five largest amplitudes when a call finds more than five
     * results.
     */
    public double[] sortedPeriods = new double[5];
    public double[] sortedAmps = new double[5];
    /**
     * Tracks persist across calls. The first trackCount entries are in use, and faded tracks are
     * moved past that count.
     */
    public DisplayState[] tracks = new DisplayState[50];
    public int trackCount = 0;
    public float threshold = 0.0f;
    public float level = 0.0f;
    public int reserved = 0;
    /**
     * Windows with index up to boundary form the lower group and those above it the upper group.
     * Each group's best level is tracked separately, and the run scan starts at boundary.
     */
    public int boundary = 0;

    public double[] detectPitch(float globalAverage) {
        // Clearing both arrays first means any slot this call does not write reads 0.
        this.count = 0;
        for (int i = 0; i < this.periods.length; i++) {
            this.periods[i] = 0.0d;
            this.amplitudes[i] = 0.0d;
        }
        int windowCount = this.frames.length;
        float total = 0.0f;
        float lowerBestScore = 0.0f;
        float upperBestScore = 0.0f;
        int lowerBestIndex = 0;
        int upperBestIndex = 0;
        
        for (int w = windowCount - 1; w >= 0; w--) {
            SmoothingBuffer current = this.frames[w];
            int len = current.buffer.length;
            // Only positive samples can become the peak; if there are none, peakPos and peakVal
            // both stay 0.
            int peakPos = 0;
            float peakVal = 0.0f;
            
            for (int k = 0; k < len; k++) {
                float val = current.buffer[k];
                if (val < 0.0f) {
                    val = 0.0f;
                }
                if (val > peakVal) {
                    peakVal = val;
                    peakPos = k;
                }
            }
            
            // The probes sit half, one third and two thirds of the buffer past the peak, wrapped
            // once because peakPos is below len. With len 90 and peakPos 50 they land at 95
            // wrapped to 5, 80, and 110 wrapped to 20.
            int lag2 = (len / 2) + peakPos;
            int lag3 = (len / 3) + peakPos;
            int lag4 = ((len * 2) / 3) + peakPos;
            
            if (lag2 >= len) lag2 -= len;
            if (lag3 >= len) lag3 -= len;
            if (lag4 >= len) lag4 -= len;
            
            // The peak counts twice, less 1.5 times the magnitude at the half-way probe, so a
            // large value of either sign there pulls the score down.
            float baseScore = (peakVal + peakVal) - (current.buffer[lag2] < 0.0f ? -current.buffer[lag2] : current.buffer[lag2]) * 1.5f;
            
            float s2 = current.buffer[lag3];
            float s3 = current.buffer[lag4];
            // The one-third and two-thirds probes subtract 0.7 times their mean magnitude only
            // when both have the same sign. Mixed signs or a zero leave the score unchanged.
            if ((s2 < 0.0f && s3 < 0.0f) || (s2 > 0.0f && s3 > 0.0f)) {
                if (s2 < 0.0f) s2 = -s2;
                if (s3 < 0.0f) s3 = -s3;
                baseScore -= ((s2 + s3) / 2.0f) * 0.7f;
            }
            
            // The score's magnitude is shrunk by a right shift that grows with its size, roughly a
            // log scale, and then its sign is restored. For example, 100 falls in the under-256
            // band and becomes 100 >> 4 = 6, while -100 becomes -6.
            int intScore = (int)baseScore;
            if (intScore < 0) intScore = -intScore;
            
            int adjusted = 0;
            if (intScore < 4) adjusted = intScore >> 1;
            else if (intScore < 16) adjusted = intScore >> 2;
            else if (intScore < 64) adjusted = intScore >> 3;
            else if (intScore < 256) adjusted = intScore >> 4;
            else if (intScore < 1024) adjusted = intScore >> 5;
            else if (intScore < 4096) adjusted = intScore >> 6;
            else if (intScore < 16384) adjusted = intScore >> 7;
            else adjusted = intScore >> 8;
            
            if (((int)baseScore) < 0) adjusted = -adjusted;
            
            // decay weights the level. adjustAmplitudes keeps it between 0.8 and 2.0.
            current.level = adjusted * current.decay;

            this.levels[w] = current.level;
            
            // The loop runs from high index to low, and only a strictly larger level replaces the
            // best, so ties keep the higher index. A group whose levels are all 0 or below keeps
            // best score 0 at index 0.
            if (w > this.boundary) {
                if (current.level > upperBestScore) {
                    upperBestIndex = w;
                    upperBestScore = current.level;
                }
            } else if (current.level > lowerBestScore) {
                lowerBestIndex = w;
                lowerBestScore = current.level;
            }
            total += current.level;
        }

        float mean = total / windowCount;
        
        // A zero mean or a zero global average returns null before either is used as a divisor.
        // This return, like every other early one, leaves count at 0.
        if (mean == 0.0f) {
            adjustAmplitudes(0.0f);
            return null;
        }
        if (globalAverage == 0.0f) {
            adjustAmplitudes(0.0f);
            return null;
        }
        
        for (int t = 0; t < this.trackCount; t++) {
            this.tracks[t].dirty = false;
        }
        
        float maxScore;
        int maxIndex;
        // Ties go to the upper group.
        if (lowerBestScore > upperBestScore) {
            maxScore = lowerBestScore;
            maxIndex = lowerBestIndex;
        } else {
            maxScore = upperBestScore;
            maxIndex = upperBestIndex;
        }
        
        float relMax = maxScore / mean;
        float relBase = lowerBestScore / mean;
        
        // When the best level is under 0.8 % of the caller's globalAverage, nothing is reported
        // and threshold is set to twice that level.
        if (maxScore / globalAverage < 0.008f) {
            this.threshold = maxScore * 2.0f;
            this.level = this.threshold;
            adjustAmplitudes(0.0f);
            return null;
        }
        
        // Prints the ratio of the best level to the mean to standard output on every call that
        // gets this far.
        System.out.println("maxK = " + relMax);
        
        // relMax beats relBase only when the upper group's best wins. In that case, if it is at
        // least 8 times the mean, a single result is returned from upperBestIndex.
        if (relMax > relBase && relMax >= 8.0f) {
            this.threshold = maxScore;
            this.level = this.threshold;
            this.periods[0] = (double) this.sampleRate / this.frames[maxIndex].buffer.length;
            this.amplitudes[0] = maxScore / this.frames[maxIndex].decay;
            adjustAmplitudes(mean);
            return this.periods;
        }
        
        int resultCount;
        // The lower group's best becomes the first result when its ratio to the mean reaches 95 %
        // of the overall best's ratio. Otherwise the scan below fills results from slot 0.
        if (relBase > relMax * 0.95f) {
            this.level = lowerBestScore;
            this.periods[0] = (double) this.sampleRate / this.frames[lowerBestIndex].buffer.length;
            this.amplitudes[0] = lowerBestScore / this.frames[lowerBestIndex].decay;
            resultCount = 1;
        } else {
            this.level = upperBestScore;
            resultCount = 0;
        }
        
        // Returns early when (upper - mean) / (lower - mean) is under 0.3; for example, upper 13,
        // lower 40 and mean 10 give 0.1. When lowerBestScore equals mean, the ratio is infinite or
        // NaN, the test fails and the scan runs.
        if ((upperBestScore - mean) / (lowerBestScore - mean) < 0.3f) {
            this.threshold = maxScore * 2.0f;
            adjustAmplitudes(mean);
            return this.periods;
        }
        
        // Takes the larger of 2.7 and 1.3 times the mean. The two differ in rank only for a
        // negative mean: mean -10 gives -27 and -13, so -13 is used.
        this.threshold = 2.7f * mean;
        float secondThreshold = 1.3f * mean;
        if (this.threshold < secondThreshold) this.threshold = secondThreshold;
        
        // A run peaking above twice the mean is reported even on its first sighting.
        float thresholdHigh = 2.0f * mean;
        
        int segmentStart = -1;
        int segmentMaxIndex = -1;
        float segmentMax = 0.0f;
        
        // A run is a stretch of consecutive windows at or above threshold. It is handled only when
        // a window below threshold ends it, so a run still open at the last window produces
        // nothing.
        for (int pos = this.boundary; pos < windowCount; pos++) {
            float currentLevel = this.frames[pos].level;
            
            if (segmentStart >= 0) {
                if (currentLevel < this.threshold) {
                    // A segment above the threshold just ended; its peak is at segmentMaxIndex
                    int segmentLength = this.frames[segmentMaxIndex].buffer.length;
                    double segmentPeriod = (double) this.sampleRate / segmentLength;
                    int totalWindows = this.frames.length;
                    
                    // Window indexes here are offset by sample counts taken from the buffer length
                    // of the run's peak. With length 30, the first probe is 10 windows past the
                    // peak, the second is 20 past it, and halfIdx is 15 past it.
                    int twoThirds = (segmentLength * 2) / 3;
                    int half = segmentLength / 2;
                    int third = segmentLength / 3;
                    
                    boolean isSpike = false;
                    int checkIdx = (segmentLength - twoThirds) + segmentMaxIndex;
                    if (checkIdx < totalWindows) {
                        float checkLevel = this.frames[checkIdx].level;
                        float checkLimit = 0.8f * segmentMax;
                        boolean strong = checkLevel > checkLimit;
                        if (!strong) {
                            checkIdx = (segmentLength - third) + segmentMaxIndex;
                            if (checkIdx < totalWindows) {
                                checkLevel = this.frames[checkIdx].level;
                                strong = checkLevel > checkLimit;
                            }
                        }
                        // A probe window above 80 % of the run peak counts only if the halfway
                        // window is not above 75 % of it.
                        if (strong && checkIdx >= 0) {
                            int halfIdx = (segmentLength - half) + segmentMaxIndex;
                            if (halfIdx >= totalWindows || !(this.frames[halfIdx].level > 0.75f * segmentMax)) {
                                // The matching window must be a local peak within a few windows on each side
                                int next = checkIdx + 1;
                                int nextLimit = checkIdx + 5;
                                while (next < totalWindows && next <= nextLimit && !(this.frames[next].level < checkLevel)) {
                                    next++;
                                }
                                // The forward test fails only when all five following windows stay
                                // at or above checkLevel. The backward test looks up to six
                                // windows back, and passes when it finds a lower one or runs down
                                // to index 0.
                                if (next >= totalWindows || next <= nextLimit) {
                                    int prev = checkIdx - 1;
                                    int prevLimit = checkIdx - 6;
                                    while (prev > 0 && prev >= prevLimit && !(this.frames[prev].level < checkLevel)) {
                                        prev--;
                                    }
                                    isSpike = prev <= 0 || prev >= prevLimit;
                                }
                            }
                        }
                    }
                    
                    // A run with no such related window is matched to a track. A run that has one
                    // is not tracked.
                    if (!isSpike) {
                        // Dividing by decay undoes the weight that was applied to the level.
                        float segmentAmplitude = segmentMax / this.frames[segmentMaxIndex].decay;
                        DisplayState target = null;
                        
                        // A track is reused if the segment's peak lies inside its [firstWindow,
                        // lastWindow] range. Otherwise the next free slot is taken. When all 50
                        // slots are full, no track is updated.
                        if (this.trackCount < this.tracks.length) {
                            int p = 0;
                            while (true) {
                                if (p >= this.trackCount) {
                                    // A new track takes the slot just past the ones in use. A slot
                                    // freed by fading has amplitude 0, so the run's amplitude
                                    // replaces it.
                                    target = this.tracks[this.trackCount];
                                    this.trackCount++;
                                    target.lastWindow = pos;
                                    target.firstWindow = segmentStart;
                                    if (target.amplitude < segmentAmplitude) {
                                        target.amplitude = segmentAmplitude;
                                    }
                                    target.active = true;
                                    target.hits++;
                                    target.dirty = true;
                                    break;
                                }
                                if (segmentMaxIndex >= this.tracks[p].firstWindow && segmentMaxIndex <= this.tracks[p].lastWindow) {
                                    target = this.tracks[p];
                                    target.lastWindow = pos;
                                    target.firstWindow = segmentStart;
                                    // Amplitude only rises while a track lives, so it holds the
                                    // largest run amplitude matched to it.
                                    if (target.amplitude < segmentAmplitude) {
                                        target.amplitude = segmentAmplitude;
                                    }
                                    target.active = true;
                                    target.hits++;
                                    target.dirty = true;
                                    break;
                                }
                                p++;
                            }
                        }
                        
                        // A track's run is reported when it peaks above twice the mean, or when
                        // the track has matched before (hits above 1).
                        if (target != null && (segmentMax > thresholdHigh || target.hits > 1)) {
                            this.periods[resultCount] = segmentPeriod;
                            this.amplitudes[resultCount] = target.amplitude;
                            resultCount++;
                            // The scan stops once all 50 result slots are filled.
                            if (resultCount >= this.periods.length) {
                                break;
                            }
                        }
                    } else {
                        if (segmentMax > thresholdHigh) {
                            // Scales the value by 3/2: a buffer length of 100 at 22050 gives
                            // 220.5, which becomes 330.75.
                            double harmonicPeriod = (segmentPeriod * 3.0d) / 2.0d;
                            this.periods[resultCount] = harmonicPeriod;
                            this.amplitudes[resultCount] = segmentMax / this.frames[segmentMaxIndex].decay;
                            resultCount++;
                            if (resultCount >= this.periods.length) {
                                break;
                            }
                        }
                    }
                    
                    // Reset, so the next window at or above threshold opens a new run.
                    segmentStart = -1;
                    segmentMax = 0.0f;
                } else if (currentLevel > segmentMax) {
                    segmentMaxIndex = pos;
                    segmentMax = currentLevel;
                }
            } else if (currentLevel >= this.threshold) {
                segmentStart = pos;
                segmentMaxIndex = pos;
                segmentMax = currentLevel;
            }
        }
        
        // A track not refreshed in this call survives only if some window in
        // [firstWindow, lastWindow) still goes above 1.15 × mean.
        float decayThreshold = 1.15f * mean;
        int u = 0;
        while (u < this.trackCount) {
            DisplayState track = this.tracks[u];
            // Tracks matched in this call are dirty and are skipped. Each other track searches its
            // old window range for its highest level.
            if (!track.dirty) {
                int peakIndex = 0;
                float maxVal = 0.0f;
                
                for (int w = track.firstWindow; w < track.lastWindow; w++) {
                    float value = this.frames[w].level;
                    if (value > maxVal) {
                        maxVal = value;
                        peakIndex = w;
                    }
                }
                
                if (maxVal > decayThreshold) {
                    track.hits++;
                    track.dirty = true;
                    double p = (double) this.sampleRate / this.frames[peakIndex].buffer.length;
                    // A track kept alive here adds a result only while result slots remain.
                    if (resultCount < this.periods.length) {
                        this.periods[resultCount] = p;
                        this.amplitudes[resultCount] = maxVal / this.frames[peakIndex].decay;
                        resultCount++;
                    }
                } else {
                    // The track faded out: reset it and move it behind the active ones
                    track.amplitude = 0.0f;
                    track.firstWindow = 0;
                    track.lastWindow = 0;
                    track.hits = 0;
                    track.dirty = false;
                    
                    // Shifts the later tracks down one and parks this one at the end of the in-use
                    // part. u is not advanced, because the next track now sits at u.
                    int t = u + 1;
                    while (t < this.trackCount) {
                        this.tracks[t - 1] = this.tracks[t];
                        t++;
                    }
                    this.tracks[this.trackCount - 1] = track;
                    this.trackCount--;
                    continue;
                }
            }
            u++;
        }
        
        adjustAmplitudes(mean);
        this.count = resultCount;
        // With more than 5 results, only the 5 strongest are kept, strongest first: each result
        // goes in before the first slot it beats, the slots after it moving down one.
        if (resultCount <= 5) {
            return this.periods;
        }
        
        for (int r = 0; r < this.sortedPeriods.length; r++) {
            this.sortedPeriods[r] = 0.0d;
            this.sortedAmps[r] = 0.0d;
        }
        
        for (int q = 0; q < this.count; q++) {
            // Only amplitudes above 0 can enter, and an equal amplitude goes after the one already
            // placed. Amplitudes 3, 7, 5 fill the slots as 3, then 7 3, then 7 5 3.
            double maxAmp = this.amplitudes[q];
            for (int s = 0; s < this.sortedAmps.length; s++) {
                if (maxAmp > this.sortedAmps[s]) {
                    System.arraycopy(this.sortedAmps, s, this.sortedAmps, s + 1, this.sortedAmps.length - s - 1);
                    System.arraycopy(this.sortedPeriods, s, this.sortedPeriods, s + 1, this.sortedPeriods.length - s - 1);
                    this.sortedAmps[s] = maxAmp;
                    this.sortedPeriods[s] = this.periods[q];
                    break;
                }
            }
        }
        
        for (int p = 0; p < this.sortedAmps.length; p++) {
            this.amplitudes[p] = this.sortedAmps[p];
            this.periods[p] = this.sortedPeriods[p];
        }
        
        // Slots from 5 up to the old count are zeroed, so only the five sorted results remain.
        for (int o = this.sortedAmps.length; o < this.count; o++) {
            this.amplitudes[o] = 0.0d;
            this.periods[o] = 0.0d;
        }
        
        this.count = this.sortedAmps.length;
        return this.periods;
    }

    /**
     * Resets each window's decay to 0.8 unless its level reaches twice limit; in that case decay
     * is pushed toward 2.0 by the level's share of that bound. Because that share is at least 1, a
     * decay of at most 2.0 ends at or above 2.0 and is clamped there. For example, decay 0.8 with
     * a level three times limit gives 0.8 + 1.2 × 1.5 = 2.6, clamped to 2.0. A limit of 0 or below
     * resets every window to 0.8.
     */
    public final void adjustAmplitudes(float limit) {
        int windowCount = this.frames.length;
        float maxThreshold = 2.0f * limit;
        
        for (int i = 0; i < windowCount; i++) {
            if (0.0f >= maxThreshold) {
                this.frames[i].decay = 0.8f;
            } else if (this.frames[i].level < maxThreshold) {
                this.frames[i].decay = 0.8f;
            } else {
                SmoothingBuffer buffer = this.frames[i];
                buffer.decay += (2.0f - buffer.decay) * (this.frames[i].level / maxThreshold);
                
                if (this.frames[i].decay < 0.8f) {
                    this.frames[i].decay = 0.8f;
                } else if (this.frames[i].decay > 2.0f) {
                    this.frames[i].decay = 2.0f;
                }
            }
        }
    }

    /**
     * sampleRate divided by 40 and cut to an int, so 22050 gives 551.
     */
    public int getPeriodLimit() {
        return (int) (sampleRate / 40.0d);
    }
}
