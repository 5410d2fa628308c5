/*
 * Draws a record button. The rounded background gets a translucent red overlay while pressed or
 * active. A large "rec" label sits over a small "midi" label in the left half, and a circle in the
 * right half turns opaque red when active. Touch handling and state come from TouchButton.
 */
package app.audio.monitor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class RecordButton extends TouchButton
{
	public String secondaryText = "midi";
	public String primaryText = "rec";
	public float textSize = 10.0f;

	public RecordButton(int i)
	{
		super(i);
		this.textColor = 0xfffafafa;
		this.fillColor = 0x11ffffff;
		this.activeTextColor = 0xffdddfde;
	}

	public void setBounds(Rect rect)
	{
		bounds.set(rect);

		// Sets the base text size from the height, for example a 70 px tall button gives 20 px,
		// and the primary label is later drawn 1.7 times larger, at 34 px.
		textSize = bounds.height() / 3.5f;
		paint.setTextSize(textSize);
	}

	@Override
	public void drawBackground(Canvas canvas)
	{
		try
		{
			// Saves the stroke width so it can be put back at the end, because the paint is shared
			// with drawLabel.
			float pw = paint.getStrokeWidth();
			paint.setStrokeWidth(2);
			float r = bounds.height() / 5.0f;
			this.backgroundRect.set(this.bounds);

			// Pressed (1) and active (2) look the same here; only the label's circle tells them
			// apart.
			if(state == 2)
			{
				paint.setColor(fillColor);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRoundRect(this.backgroundRect,r,r,paint);

				paint.setColor(0x25ff312b);  // translucent red overlay
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRoundRect(this.backgroundRect,r,r,paint);
			}
			else if(state == 1)
			{
				paint.setColor(fillColor);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRoundRect(this.backgroundRect,r,r,paint);

				paint.setColor(0x25ff312b);  // translucent red overlay
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRoundRect(this.backgroundRect,r,r,paint);
			}
			else
			{
				paint.setColor(fillColor);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRoundRect(this.backgroundRect,r,r,paint);
			}

			paint.setColor(0x25ffffff);  // translucent white
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(pw);
		}
		catch(Throwable t)
		{
			// consume
		}
	}

	@Override
	public void drawLabel(Canvas canvas)
	{
		try
		{
			// The inherited text only decides whether anything is drawn. Its own content never
			// appears, because primaryText and secondaryText are drawn instead.
			if(this.text == null)
			{
				return;
			}

			int length = this.text.length();
			if(length <= 0)
			{
				return;
			}

			int ellipseColor = 0x33ff312b;

			if(state == 2)
			{
				paint.setColor(activeTextColor);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);

				ellipseColor = 0xffff312b;
			}
			else if(state == 1)
			{
				paint.setColor(textColor);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else
			{
				paint.setColor(textColor);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
			}

			int dim0 = 0,dim1 = 0,dim = 0;

			dim0 = bounds.height();
			dim1 = bounds.width() / 2;

			dim = dim0;

			if(dim > dim1)
			{
				dim = dim1;
			}

			// The radius is 30% of the smaller of the height and half the width. For example,
			// 200x60 bounds give dim 60 and a radius of 18.
			float radius = (0.6f * dim) / 2.0f;   // radius of the record indicator circle

			paint.setColor(0x99fafafa);    // primaryText color
			paint.setTextSize(textSize * 1.7f);
			paint.getTextBounds(primaryText,0,primaryText.length(),textBounds);

			// Centers the primary text horizontally within the left half of the button.
			int px = this.bounds.left + (bounds.width() / 2 - textBounds.width()) / 2; 
			int py = this.bounds.bottom - (int)((bounds.height() - textBounds.height()) / 1.5f);

			canvas.drawText(primaryText,px,py,paint);

			paint.setColor(0x66fafafa);    // secondaryText color
			paint.setTextSize(textSize);
			paint.getTextBounds(secondaryText,0,secondaryText.length(),textBounds);

			// Places the secondary label one and a half of its own text heights below the primary
			// baseline, at the same x.
			py = py + (int)(textBounds.height() * 1.5f);
			canvas.drawText(secondaryText,px,py,paint);

			// Puts the circle's center at three quarters of the width and at half the height.
			px = this.bounds.left + bounds.width() / 2 + bounds.width() / 4;
			py = this.bounds.top + bounds.height() / 2;

			paint.setColor(ellipseColor);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawCircle(px,py,radius,paint);
		}
		catch(Throwable t)
		{
			// consume
		}
	}


}
