package b.c.b.a.a;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad service's banner view (not the real service): a plain grey View of its ad
 * size. Loading shows nothing and calls no listener; a() destroys, b() pauses, c() resumes.
 */
public class f extends View {
	public e adSize = e.k;
	public boolean paused = false;
	public boolean destroyed = false;

	public f(Context context) {
		super(context);
		setBackgroundColor(0xff555555);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(e adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(b_2 adListener) {
	}

	public void a(d request) {
	}

	public void a() {
		destroyed = true;
	}

	public void b() {
		paused = true;
	}

	public void c() {
		paused = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
	}
}
