package com.talretor.mobile.capture.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn with the Font Awesome icon font (asset fonts/fontawesome-webfont.ttf), so that
 * its text shows icon glyphs such as R.string.fa_icon_check.
 */
public class FontAwesome extends TextView {

	public FontAwesome(Context context) {
		super(context);
		init();
	}

	public FontAwesome(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FontAwesome(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf"));
	}
}
