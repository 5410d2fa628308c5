/*
 * Keeps the last 50 non-negative ints in a circular array, with -1 marking unfilled slots. addAll
 * writes at next and wraps to 0, overwriting the oldest entries. containsAll checks each value by
 * scanning the whole array, and returns true for an empty argument.
 */
package app.audio.monitor;

public class IntRingBuffer 
{
	public int[] buffer = new int[50];
	public int next = 0;
	
	public IntRingBuffer()
	{
		int i,count = buffer.length;
		for(i = 0;i < count;i++)
		{
			buffer[i] = -1;   // Negative values are treated as invalid
		}
		
		next = 0;
	}
	
	public void addAll(int []values)
	{
		if(values == null)
		{
			return;
		}
		
		int i,count = values.length;
		int bufferSize = buffer.length;
		
		for(i = 0;i < count;i++)
		{
			int value = values[i];
			
			// Negative values are skipped entirely, so they neither overwrite a slot nor advance
			// next.
			if(value >= 0)
			{
				buffer[next] = value;
				next = next + 1;
				if(next >= bufferSize)
				{
					next = 0;
				}
			}
		}
	}
	
	public boolean containsAll(int[] values)
	{
		int value;
		int i,count;
		int j,bufferSize;
		
		count = values.length;
		bufferSize = buffer.length;
		
		for(i = 0;i < count;i++)
		{
			value = values[i];
			
			boolean found = false;
			
			for(j = 0;j < bufferSize;j++)
			{
				if(buffer[j] == value)
				{
					found = true;
					break;
				}
			}
			
			if(found == false)
			{
				return false;
			}
		}
		
		return true;
	}
}
