/*
 * Plain data holder with public fields for a pitch class, a peak, start and end times, flags, a
 * ratio and a level.
 */
package app.audio.monitor;

public class SignalStats {
    public int      pitchClass = 0;
    public int      peak = 0;
    public long     startTime = 0;
    public long     endTime = 0;
    public int      flags = 0;
    public double   ratio = 0d;
    public int      level = 0;
}
