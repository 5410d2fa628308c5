/*
 * Keeps the sum of the last n pushed samples in a circular window. zeroRun counts the consecutive
 * non-positive samples since the last positive one, and starts at n so a fresh window counts as
 * all zero.
 */
package app.audio.monitor;

public class RollingSum 
{
	public int[] window = null;
	public int head = 0;
	public int sum = 0;
	public int zeroRun = -1;   // *Must* be initialized to n
	
	public RollingSum(int n)
	{
		window = new int [n];
		
		head = 0;
		int i,count = window.length;
		zeroRun = count;
		
		for(i = 0;i < count;i++)
		{
			window[i] = 0;
		}
		
		head = 0;
		sum = 0;
		zeroRun = count;
	}
	
	public void push(int sample)
	{
		sum -= window[head];
		
		window[head] = sample;
		sum += sample;
		
		head = head + 1;
		if(head >= window.length)
		{
			head = 0;
		}
		
		if(sample > 0)
		{
			zeroRun = 0;
		}
		else
		{
			zeroRun++;
		}
	}
}
