/*
 * Base for on-screen buttons. It holds bounds, paint and a state (0 idle, 1 pressed, 2 active),
 * and turns touch events into state changes and listener callbacks. draw saves the canvas, then
 * calls drawBackground and drawLabel, which subclasses must override because the base versions
 * throw. A press inside the bounds sets state 1. A release inside ends at 0 or 2 and fires
 * onPressed, then onReleased. A release outside, or a cancel, restores the earlier state.
 */
package app.audio.monitor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

public class TouchButton 
{
	public Rect bounds = new Rect();
	public RectF backgroundRect = new RectF();
	public Rect textBounds = new Rect();

	public TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	public int textColor = 0xffdddfde;
	public int fillColor = 0xff7e9aac;
	public int activeTextColor = 0xffdddfde;
	public int state = 0,previousState = 0;   // 0 == idle,  1 == mouse down,  2 == active/sticky
	
	public ButtonListener listener = null;
	public String text = "";
	public int index = 0;
	public boolean momentary = false;
	// if true, clicking an active button releases it
	public boolean toggleable = true;

	public interface ButtonListener
	{
		public void onPressed(int index);
		public void onReleased(int index);
		public void onChanged();
	}
	
	public TouchButton(int i)
	{
		index = i;
	}

	// Draw the background, then the label
	public void draw(Canvas canvas)
	{
		try
		{
			// Saving and restoring to this count undoes any canvas transforms or clips a subclass
			// leaves behind.
			int sc = canvas.save();
			
			drawBackground(canvas);
			drawLabel(canvas);
			
			canvas.restoreToCount(sc);
		}
		catch(Throwable t)
		{
			// consume
		}
	}

	public void drawBackground(Canvas canvas)
	{
		throw new NullPointerException();
	}

	public void drawLabel(Canvas canvas)
	{
		throw new NullPointerException();
	}

	// y_offset is added to the event's y coordinate

	public boolean onTouchEvent(MotionEvent e, int y_offset)
	{
		try
		{
			int action = e.getActionMasked();
			int x = (int)e.getX();
			int y = (int)e.getY() + y_offset;

			if(action == MotionEvent.ACTION_DOWN)
			{
				if(this.bounds.contains(x,y))
				{
					// previousState records whether the button was already active, so the release
					// can toggle it off or a cancel can restore it.
					previousState = state;
					state = 1;

					if(listener != null)
					{
						listener.onChanged();
					}
				}
			}        
			else if(action == MotionEvent.ACTION_UP)
			{
				// An up or cancel without an earlier down inside the bounds is not consumed.
				if(state != 1)
				{
					return false;
				}

				if(this.bounds.contains(x,y))
				{
					// Momentary buttons always return to 0. A toggleable button that was active
					// before the press goes back to 0. Otherwise the button becomes 2, so a
					// non-toggleable button stays active on every later click.
					if(momentary || (toggleable && previousState != 0))
					{
						state = 0;
					}
					else
					{
						state = 2;
					}

					// one click for toggle and momentary
					if (listener != null) {
						listener.onPressed(this.index);
						listener.onReleased(this.index);
					}
				}
				else
				{
					state = previousState;
				}

				if(listener != null)
				{
					listener.onChanged();
				}

				return true;
			}
			else if(action == MotionEvent.ACTION_CANCEL)
			{
				if(state != 1)
				{
					return false;
				}            

				state  = previousState;

				if(listener != null)
				{
					listener.onChanged();
				}

				return true;
			}

			// Other actions, such as moves, are consumed only while the button is pressed, and an
			// exception gives the same answer.
			return state == 1;
		}
		catch(Throwable t)
		{
			return state == 1;
		}
	}
}
