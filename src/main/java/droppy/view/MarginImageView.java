/*
 * An ImageView that builds LinearLayout params from styled attributes: size, left and right
 * margins, weight and gravity. Dimension resources and WRAP_CONTENT serve as defaults. It also
 * caps the image through max height and width, taken from attributes separate from the layout
 * size. Weight and gravity take effect only when the parent is a LinearLayout.
 */
package droppy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.shehabic.droppy.R;

public class MarginImageView extends ImageView {
	
	public MarginImageView(Context context) {
		this(context, null);
	}

	public MarginImageView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.p0);
	}

	public MarginImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// getDimension gives a float in pixels, and the cast truncates, so 47.9 becomes 47.
		final int IMG_HEIGHT = (int) this.getResources().getDimension(R.dimen.L);
		final int IMG_WIDTH  = (int) this.getResources().getDimension(R.dimen.K);
		final int DEFAULT_MARGIN_LEFT = (int) this.getResources().getDimension(R.dimen.I);
		final int DEFAULT_MARGIN_RIGHT = (int) this.getResources().getDimension(R.dimen.J);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.n0, defStyle, 0);
		int imageHeight = (int) a.getDimension(R.styleable.t0, IMG_HEIGHT);
		int imageWidth  = (int) a.getDimension(R.styleable.u0, IMG_WIDTH);
		
		int width = a.getLayoutDimension(R.styleable.p0, LinearLayout.LayoutParams.WRAP_CONTENT);
		int height = a.getLayoutDimension(R.styleable.q0, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Built fresh, so any params set before this point are discarded.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		
		final int rightMargin = a.getDimensionPixelSize(R.styleable.s0, DEFAULT_MARGIN_RIGHT);
		final int leftMargin = a.getDimensionPixelSize(R.styleable.r0, DEFAULT_MARGIN_LEFT);
		params.rightMargin = rightMargin;
		params.leftMargin = leftMargin;
		params.width = width;
		params.height = height;
		// Weight defaults to 0, so the view claims no share of leftover space.
		params.weight = a.getFloat(R.styleable.v0, 0);
		// The attribute is read as a raw integer of Gravity flags.
		params.gravity = a.getInteger(R.styleable.o0, Gravity.START | Gravity.CENTER_VERTICAL);
		a.recycle();
		
		// These maxima limit the image only when adjustViewBounds is true.
		this.setMaxHeight(imageHeight);
		this.setMaxWidth(imageWidth);
		this.setLayoutParams(params);
	}

	
	
	
	
}
