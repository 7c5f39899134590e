/*
 * A horizontal LinearLayout configured from styled attributes: minimum size, layout width and
 * height, clickability, child gravity, four paddings and a background. Each falls back to a
 * resource value or a layout constant. The shorter constructors chain to the three-argument one
 * with a theme attribute as the default style. It reads the same styleable set and width and
 * height indices as HorizontalLayout.
 */
package droppy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.shehabic.droppy.R;

/**
 * 
 * A horizontal padded layout.  
 * 
 */
public class PaddedHorizontalLayout extends LinearLayout {
	
	public PaddedHorizontalLayout(Context context) {
		this(context, null);
	}

	public PaddedHorizontalLayout(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.q0);
	}

	public PaddedHorizontalLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.F0, defStyle, 0);

		Drawable background = this.getResources().getDrawable(R.drawable.S);
		// Resource defaults are floats in pixels, truncated to int only when set as minimums.
		float minWidth      = this.getResources().getDimension(R.dimen.N);
		float minHeight     = this.getResources().getDimension(R.dimen.M);
		// Default clickability comes from a boolean resource, and the attribute can override it.
		boolean clickable   = this.getResources().getBoolean(R.bool.c);
		
		float suggestedMinWidth    = a.getDimension(R.styleable.Q0, minWidth);
		float suggestedMinHeight   = a.getDimension(R.styleable.R0, minHeight);
		
		ViewGroup.LayoutParams params = this.getLayoutParams();
		
		this.setMinimumWidth((int) suggestedMinWidth);
		this.setMinimumHeight((int) suggestedMinHeight);
		
		// Height defaults to WRAP_CONTENT, but the minimum height set above still keeps the row at
		// least that tall.
		int width  = a.getLayoutDimension(R.styleable.O0, LayoutParams.MATCH_PARENT);
		int height = a.getLayoutDimension(R.styleable.P0, LayoutParams.WRAP_CONTENT);
		
		if(params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width   = width;
			params.height  = height;
		}
		
		this.setClickable(a.getBoolean(R.styleable.N0, clickable));
		this.setOrientation(HORIZONTAL);
		// Positions the children inside the row; the default centres them vertically.
		this.setGravity(a.getInteger(R.styleable.G0, Gravity.CENTER_VERTICAL));
		
		final int PADDING_TOP    = (int) this.getResources().getDimension(R.dimen.R);
		final int PADDING_BOTTOM = (int) this.getResources().getDimension(R.dimen.O);
		
		final int PADDING_RIGHT  = (int) this.getResources().getDimension(R.dimen.P);
		final int PADDING_LEFT   = (int) this.getResources().getDimension(R.dimen.Q);
		
		// Each padding is truncated to whole pixels after the attribute or resource value is
		// chosen.
		final int paddingTop    = (int) a.getDimension(R.styleable.K0, PADDING_TOP);
		final int paddingBottom = (int) a.getDimension(R.styleable.M0, PADDING_BOTTOM);
		final int paddingRight  = (int) a.getDimension(R.styleable.J0, PADDING_RIGHT);
		final int paddingLeft   = (int) a.getDimension(R.styleable.L0, PADDING_LEFT);
		
		// setPadding takes left, top, right, bottom, which is not the order the values were read
		// in.
		this.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		
		Drawable drawable = a.getDrawable(R.styleable.I0);
		// Recycled only after the final read, the background drawable.
		a.recycle();
		if(drawable != null) {
			this.setBackgroundDrawable(drawable);
		} else {
			this.setBackgroundDrawable(background);
		}
		
		this.setLayoutParams(params);
	}

	
	
	
}
