/*
 * A TextView whose constructor reads minimum size, layout width and height, text colour, text
 * gravity, layout weight and layout gravity from styled attributes. Dimension and colour resources
 * or layout constants serve as defaults. It always installs new LinearLayout params, defaulting to
 * MATCH_PARENT width, WRAP_CONTENT height and weight 1, so it shares leftover space in a
 * LinearLayout.
 */
package droppy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shehabic.droppy.R;

public class StyledTextView extends TextView {
	
	public StyledTextView(Context context) {
		this(context, null);
	}

	public StyledTextView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.r0);
	}

	public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final int MIN_HEIGHT = (int) this.getResources().getDimension(R.dimen.U);
		final int MIN_WIDTH  = (int) this.getResources().getDimension(R.dimen.T);
		final int DEFAULT_COLOR = this.getResources().getColor(R.color.A);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.w0, defStyle, 0);
		int minHeight = (int) a.getDimension(R.styleable.C0, MIN_HEIGHT);
		int minWidth  = (int) a.getDimension(R.styleable.D0, MIN_WIDTH);
		
		int width = a.getLayoutDimension(R.styleable.A0, LinearLayout.LayoutParams.MATCH_PARENT);
		int height = a.getLayoutDimension(R.styleable.B0, LinearLayout.LayoutParams.WRAP_CONTENT);
		int textColor = a.getColor(R.styleable.x0, DEFAULT_COLOR);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		
		// Sets the gravity of the text inside the view; params.gravity below places the view
		// itself in its parent.
		this.setGravity(a.getInt(R.styleable.y0, Gravity.CENTER_VERTICAL));
		params.width = width;
		params.height = height;
		params.weight = a.getFloat(R.styleable.E0, 1f);
		params.gravity = a.getInteger(R.styleable.z0, Gravity.END | Gravity.CENTER_VERTICAL);
		// Recycled after the last attribute read; the values kept in locals are applied
		// afterwards.
		a.recycle();
		
		this.setLayoutParams(params);
		this.setMinHeight(minHeight);
		this.setMinWidth(minWidth);
		this.setTextColor(textColor);
	}

	
	
	
	
}
