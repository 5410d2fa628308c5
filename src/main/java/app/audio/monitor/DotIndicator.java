/*
 * Draws a round touch control as a filled circle with three small dots stacked vertically at its
 * centre, using the paint, bounds and state of the TouchButton base. drawBackground picks the
 * circle colour from state and mDrawLike: state 1 gets mWarningColor, and any other state gets
 * mFaceColor when mDrawLike is set and mCenterColor otherwise. drawLabel paints the dots in
 * mLikeDotColor or mDotColor, chosen by the same flag.
 */
package app.audio.monitor;

import android.graphics.Canvas;
import android.graphics.Paint;

public class DotIndicator extends TouchButton {
    public int mCenterColor;
    public int mDotColor;
    public int mWarningColor;
    public int mFaceColor;
    public int mLikeDotColor;
    public boolean mDrawLike;

    public DotIndicator(int index) {
        super(index);
        mCenterColor = 0x11ffffff;
        mDotColor = 0xffdddfde;
        mWarningColor = 0xee454545;
        mFaceColor = 0xff5e5e5e;
        mLikeDotColor = 0xffdddfde;
        mDrawLike = false;
        // Keeps the colour bits and limits the alpha byte to at most 0x55, so 0xff5e5e5e becomes
        // 0x555e5e5e.
        mFaceColor &= 0x55ffffff;
    }

    @Override
    public void drawBackground(Canvas canvas) {
        // Any exception while drawing is swallowed, and this frame is left without the background.
        try {
            float centerX = (this.bounds.left + this.bounds.right) / 2;
            float centerY = (this.bounds.top + this.bounds.bottom) / 2;
            int boundWidth = this.bounds.width();
            if (boundWidth > this.bounds.height()) {
                boundWidth = this.bounds.height();
            }
            // The radius is half the shorter side, so the circle fits inside the bounds: an 80 by
            // 60 box gives radius 30.
            float radius = boundWidth / 2.0f;
            if (this.state == 2) {
                if (this.mDrawLike) {
                    this.paint.setColor(this.mFaceColor);
                } else {
                    this.paint.setColor(this.mCenterColor);
                }
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else if (this.state == 1) {
                this.paint.setColor(this.mWarningColor);
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                if (this.mDrawLike) {
                    this.paint.setColor(this.mFaceColor);
                } else {
                    this.paint.setColor(this.mCenterColor);
                }
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            canvas.drawCircle(centerX, centerY, radius, this.paint);
        } catch (Throwable th) {
        }
    }

    @Override
    public void drawLabel(Canvas canvas) {
        int dotRadius;
        try {
            if (this.mDrawLike) {
                this.paint.setColor(this.mLikeDotColor);
            } else {
                this.paint.setColor(this.mDotColor);
            }
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            int boundHeight = this.bounds.height();
            // Dot size follows the height and never drops below 1 pixel. Dot centres sit 4 radii
            // apart, so a height of 48 gives radius 3 and dots at -12, 0 and +12 around the
            // centre.
            dotRadius = boundHeight / 16;
            if (dotRadius < 1) {
                dotRadius = 1;
            }
            int centerX = (this.bounds.left + this.bounds.right) / 2;
            int centerY = (this.bounds.top + this.bounds.bottom) / 2;
            canvas.drawCircle(centerX, centerY - (dotRadius * 4), dotRadius, this.paint);
            canvas.drawCircle(centerX, centerY, dotRadius, this.paint);
            canvas.drawCircle(centerX, centerY + (dotRadius * 4), dotRadius, this.paint);
        } catch (Throwable th) {
        }
    }
}
