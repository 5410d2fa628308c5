package app.audio.monitor;

/**
 * Keeps a 7-tick presence history for each of the 12 pitch classes and ranks up to three as chord
 * roots.
 */
public class PitchClassTracker 
{ 
	public RollingSum[] windows = new RollingSum[12];
	public int[] chordRoots = new int[12]; 
	
	public PitchClassTracker()
	{
		for(int i = 0;i < windows.length;i++)
		{
			RollingSum window = new RollingSum(7);
			windows[i] = window;
		}
		
		for(int i = 0;i < chordRoots.length;i++)
		{
			chordRoots[i] = -1;
		}
	}
	
	/**
	 * Entries in pitches are matched against 0..11; other values never mark a class present.
	 */
	public void update(int pitches[])
	{
		if(pitches == null)
		{
			return;
		}
		
		for(int i = 0;i < chordRoots.length;i++)
		{
			chordRoots[i] = -1;
		}
		
		int count = windows.length;
		
		int pcCount1 = 0;      // Maximum count of pitch-class
		int pcValue1 = -1;     // Pitch class with maximum  count
		
		int pcCount2 = 0;      // Second-largest count of pitch-class
		int pcValue2 = -1;     // Pitch class with second largest count
		
		int pcCount3 = 0;      // Third-largest count of pitch-class
		int pcValue3 = -1;     // Pitch class with third largest count
		
		// Update the set of rolling sums (1 per pitch-class)
		for(int pc = 0;pc < count;pc++)
		{
			boolean pcPresent = false;
			
			// Is the current pitch class present in this tick,  "pc" will be 0 -> 11
			for(int j = 0;j < pitches.length;j++)
			{
				if((pitches[j] == pc) == true)
				{
					pcPresent = true;
					break;
				}
			}
			
			RollingSum rolling = windows[pc];
			
			if(pcPresent == true)
			{
				// Add a 1 indicating current pitch class is present
				rolling.push(1);
			}
			else
			{
				// Otherwise,  add a zero value
				rolling.push(0);
			}
			
			// Look for the top three candidate chords
			if((rolling.sum >= 2) && (rolling.zeroRun <= 2))
			{
				// Update the 3 top maximum counts
				if(rolling.sum >= pcCount1)   // >=
				{
					pcCount3 = pcCount2;
					pcValue3 = pcValue2;
					
					pcCount2 = pcCount1;
					pcValue2 = pcValue1;
					
					pcCount1 = rolling.sum;
					pcValue1 = pc;
				}
				else if(rolling.sum >= pcCount2)
				{
					pcCount3 = pcCount2;
					pcValue3 = pcValue2;
					
					pcCount2 = rolling.sum;
					pcValue2 = pc;
				}
				else if(rolling.sum >= pcCount3)
				{
					pcCount3 = rolling.sum;
					pcValue3 = pc;
				}
			}
		}
		
		if(pcCount1 > 0)
		{
			chordRoots[0] = pcValue1;
			
			if(pcCount2 > 0)
			{
				chordRoots[1] = pcValue2;
				
				if(pcCount3 > 0)
				{
					chordRoots[2] = pcValue3;
				}
			}
		}
	}
}
