package com.dalrevel.elbenix.view.singletouchimg;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The text box of SingleFingerViewText. Its text size follows its bounds: the largest size at which
 * the text, wrapped between words, fits the box. The handles resize the box, and DrawTextFragment
 * saves getTextSize(). The text is centred, as MainDrawingView draws it.
 */
public class AutoResizeTextView extends TextView {

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText(w, h);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText(getWidth(), getHeight());
	}

	/**
	 * Searches the sizes between 1 px and the box height for the largest that fits. A box not laid
	 * out yet, or an empty text, keeps the current size.
	 */
	private void fitText(int width, int height) {
		int w = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int h = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (w <= 0 || h <= 0 || getText().length() == 0) return;
		TextPaint paint = new TextPaint(getPaint());
		float low = 1, high = h;
		while (high - low > 0.5f) {
			float size = (low + high) / 2;
			paint.setTextSize(size);
			if (fits(paint, w, h)) low = size; else high = size;
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
	}

	private boolean fits(TextPaint paint, int w, int h) {
		// A word wider than the box would be broken inside, so the size does not fit.
		for (String word : getText().toString().split("\\s+")) {
			if (paint.measureText(word) > w) return false;
		}
		StaticLayout layout = new StaticLayout(getText(), paint, w, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		return layout.getHeight() <= h;
	}
}
