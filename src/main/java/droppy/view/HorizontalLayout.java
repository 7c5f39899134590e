/*
 * A horizontal LinearLayout that takes its width, height and background from styled attributes.
 * Width defaults to MATCH_PARENT, height to a dimension resource and the background to a packaged
 * drawable. The shorter constructors chain to the three-argument one with a theme attribute as the
 * default style.
 */
package droppy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.shehabic.droppy.R;

/**
 * 
 * A horizontal layout with a default background and height.  
 * 
 */
public class HorizontalLayout extends LinearLayout {
	
	public HorizontalLayout(Context context) {
		this(context, null);
	}

	public HorizontalLayout(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.s0);
	}

	public HorizontalLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.F0, defStyle, 0);

		Drawable background = this.getResources().getDrawable(R.drawable.Y);
		// Pixel size from a dimension resource, used as the height only when the attribute is
		// absent.
		int     minHeight   = this.getResources().getDimensionPixelSize(R.dimen.V);
		
		ViewGroup.LayoutParams params = this.getLayoutParams();
		
		int width  = a.getLayoutDimension(R.styleable.O0, LayoutParams.MATCH_PARENT);
		int height = a.getLayoutDimension(R.styleable.P0, minHeight);
		
		if(params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width   = width;
			params.height  = height;
		}
		
		this.setOrientation(HORIZONTAL);
		
		// This is the last value taken from the TypedArray, so the recycle that follows must stay
		// after it.
		Drawable drawable = a.getDrawable(R.styleable.Y0);
		a.recycle();
		if(drawable != null) {
			this.setBackgroundDrawable(drawable);
		} else {
			this.setBackgroundDrawable(background);
		}
		
		// Applied last, after orientation and background, with the size chosen above.
		this.setLayoutParams(params);
	}

	
	
	
}
