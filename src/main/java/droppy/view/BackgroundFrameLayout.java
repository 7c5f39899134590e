/*
 * A FrameLayout whose three-argument constructor reads a background drawable plus layout width and
 * height from styled attributes. It falls back to a packaged drawable and WRAP_CONTENT. The
 * shorter constructors chain down to it, and the two-argument one passes a theme attribute as the
 * default style. The size goes into existing or new layout params, which are then applied.
 */
package droppy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.shehabic.droppy.R;

/**
 * 
 * Convenience class, to easily set the initial background and layout. 
 * 
 */
public class BackgroundFrameLayout extends FrameLayout {
	
	public BackgroundFrameLayout(Context context) {
		this(context, null);
	}

	public BackgroundFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.u0);
	}

	public BackgroundFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Loaded up front as the fallback, even when the attributes supply a drawable.
		Drawable def = this.getResources().getDrawable(R.drawable.U);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.S0, defStyle, 0);
		Drawable drawable = a.getDrawable(R.styleable.T0);
		
		int height = a.getLayoutDimension(R.styleable.V0, LayoutParams.WRAP_CONTENT);
		int width = a.getLayoutDimension(R.styleable.U0, LayoutParams.WRAP_CONTENT);
		// Recycled once both sizes and the drawable are read; the TypedArray must not be used
		// after this.
		a.recycle();
		ViewGroup.LayoutParams params = getLayoutParams();
		// Both branches end with the same width and height in place.
		if(params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		
		this.setLayoutParams(params);
		
		// we have defaults if null :)
		if(drawable != null) {
			this.setBackgroundDrawable(drawable);
		} else {
			this.setBackgroundDrawable(def);
		}
	}
	
}
