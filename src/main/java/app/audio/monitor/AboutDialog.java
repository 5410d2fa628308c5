/*
 * Shows a full-height dialog whose two text views are filled with HTML read from raw resources.
 * The constructor keeps the context and the pro flag. onCreate uses that context through readRaw,
 * picks the first resource by the pro flag, and then drops the context.
 */
package app.audio.monitor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import com.soldabex.resonancechorddetector.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog extends Dialog {

	public Context context = null;
	public boolean pro = false;

	public AboutDialog(Context context, boolean pro) {
		super(context, R.style.FullHeightDialog);
		this.context = context;
		this.pro = pro;
	}

	/**
	 * Joins the lines with no separator, so line breaks in the resource are lost; any failure
	 * yields null instead of throwing.
	 */
	public String readRaw(int resId) {
		try (InputStream is = context.getResources().openRawResource(resId)) {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String s;
			while ((s=br.readLine()) != null) {
				sb.append(s);
			}
			return sb.toString();
		} catch(Throwable e) {
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception here leaves the dialog partly filled, with nothing reported.
		try {
			setContentView(R.layout.about);
			{
				TextView tv = findViewById(R.id.info_text1);
				tv.setText(Html.fromHtml( pro ? readRaw(R.raw.about1pro) : readRaw(R.raw.about1) ));
				int orange = 0xfff5b23d;
				tv.setLinkTextColor(orange);
				int grey = 0xffdddddd;
				tv.setTextColor(grey);
				Linkify.addLinks(tv,Linkify.ALL);
			}
			{
				TextView tv = findViewById(R.id.info_text2);
				tv.setText(Html.fromHtml( readRaw(R.raw.about2) ));
				int orange = 0xfff5b23d;
				tv.setLinkTextColor(orange);
				int grey = 0xffbbbbbb;
				tv.setTextColor(grey);
				Linkify.addLinks(tv,Linkify.ALL);
			}
			// From here on readRaw can only return null, since it needs the context.
			context = null;
		} catch(Throwable e) { }
	}
}
