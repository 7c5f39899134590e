/*
 * A vertical LinearLayout whose width and height come from styled attributes, both defaulting to
 * WRAP_CONTENT. The shorter constructors chain to the three-argument one with a theme attribute as
 * the default style.
 */
package droppy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.shehabic.droppy.R;

/**
 * 
 * Convenience class, just a vertical linear layout. 
 * 
 */
public class VerticalLinearLayout extends LinearLayout {

	public VerticalLinearLayout(Context context) {
		this(context, null);
	}

	public VerticalLinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.t0);
	}

	public VerticalLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOrientation(VERTICAL);
		// Uses the same styleable set as BackgroundFrameLayout but reads different indices for
		// height and width.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.S0, defStyle, 0);
		
		ViewGroup.LayoutParams params = getLayoutParams();
		
		int height = a.getLayoutDimension(R.styleable.m0, LayoutParams.WRAP_CONTENT);
		int width  = a.getLayoutDimension(R.styleable.l0, LayoutParams.WRAP_CONTENT);
		// Recycled as soon as the two sizes are read, since nothing else is taken from it.
		a.recycle();
		if(params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		
		this.setLayoutParams(params);
		
	}
	
}
