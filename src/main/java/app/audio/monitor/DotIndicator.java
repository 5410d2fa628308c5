package app.audio.monitor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class DotIndicator extends TouchButton {
    public int mCenterColor;
    public int mDotColor;
    public int mWarningColor;
    public int mFaceColor;
    public int mLikeDotColor;
    public boolean mDrawLike;

    public DotIndicator(int texture) {
        super(texture);
        new Path();
        mCenterColor = 0x11ffffff;
        mDotColor = 0xffdddfde;
        mWarningColor = 0xee454545;
        mFaceColor = 0xff5e5e5e;
        mLikeDotColor = 0xffdddfde;
        mDrawLike = false;
        // Masking the alpha byte with 0x55 makes the face colour mostly transparent, whatever the
        // value set above.
        mFaceColor &= 0x55ffffff;
    }

    @Override
    public void drawBackground(Canvas canvas) {
        try {
            this.mPaint.getStrokeWidth();
            float centerX = (this.mBounds.left + this.mBounds.right) / 2;
            float centerY = (this.mBounds.top + this.mBounds.bottom) / 2;
            int boundWidth = this.mBounds.width();
            if (boundWidth > this.mBounds.height()) {
                boundWidth = this.mBounds.height();
            }
            // The circle is fitted to the shorter side of the bounds.
            float radius = boundWidth / 2.0f;
            // State 1 uses the warning fill. Every other state uses the face colour when mDrawLike
            // is set, and the centre colour otherwise.
            if (this.mState == 2) {
                if (this.mDrawLike) {
                    this.mPaint.setColor(this.mFaceColor);
                } else {
                    this.mPaint.setColor(this.mCenterColor);
                }
                this.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else if (this.mState == 1) {
                this.mPaint.setColor(this.mWarningColor);
                this.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                if (this.mDrawLike) {
                    this.mPaint.setColor(this.mFaceColor);
                } else {
                    this.mPaint.setColor(this.mCenterColor);
                }
                this.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            canvas.drawCircle(centerX, centerY, radius, this.mPaint);
        } catch (Throwable th) {
        }
    }

    @Override
    public void drawLabel(Canvas canvas) {
        int strokeWidth;
        try {
            if (this.mDrawLike) {
                this.mPaint.setColor(this.mLikeDotColor);
            } else {
                this.mPaint.setColor(this.mDotColor);
            }
            this.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.mBounds.width();
            int boundHeight = this.mBounds.height();
            // The dot radius is 1/16 of the height, with a minimum of 1 px. The three dots are
            // spaced 4 radii apart, centred vertically.
            strokeWidth = boundHeight / 16;
            if (strokeWidth < 1) {
                strokeWidth = 1;
            }
            int centerX = (this.mBounds.left + this.mBounds.right) / 2;
            int centerY = (this.mBounds.top + this.mBounds.bottom) / 2;
            canvas.drawCircle(centerX, centerY - (strokeWidth * 4), strokeWidth, this.mPaint);
            canvas.drawCircle(centerX, (this.mBounds.top + this.mBounds.bottom) / 2, strokeWidth, this.mPaint);
            canvas.drawCircle(centerX, centerY + (strokeWidth * 4), strokeWidth, this.mPaint);
        } catch (Throwable th) {
        }
    }
}
