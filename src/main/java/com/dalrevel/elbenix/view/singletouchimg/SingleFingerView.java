package com.dalrevel.elbenix.view.singletouchimg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalrevel.elbenix.R;

/**
 * The image placer of DrawImageFragment, built like SingleFingerViewText: a frame holding the image
 * and three handles. Dragging the image moves all four, the corner handle scales and rotates the
 * image, the right-edge handle changes its width and the bottom-edge handle its height. The
 * handles take their drawables and sizes from the SingleFingerView attributes, as the text box's
 * handles do.
 */
public class SingleFingerView extends FrameLayout {
	public ImageView imageView;              //the image; its background holds the bitmap
	private ImageView mPushView;             //corner handle: scale and rotate
	private ImageView mPushWidthView;        //right-edge handle: width
	private ImageView mPushHeightView;       //bottom-edge handle: height

	public SingleFingerView(Context context) {
		this(context, null);
	}

	public SingleFingerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float _1dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
		imageView = new ImageView(context);
		mPushView = new ImageView(context);
		mPushWidthView = new ImageView(context);
		mPushHeightView = new ImageView(context);
		addPart(imageView, null, 0, 0);
		// The numbers are positions within R.styleable.SingleFingerView, as in SingleFingerViewText.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SingleFingerView);
		addPart(mPushView, ta.getDrawable(8), ta.getDimension(10, 25 * _1dp), ta.getDimension(9, 25 * _1dp));
		addPart(mPushWidthView, ta.getDrawable(11), ta.getDimension(13, 25 * _1dp), ta.getDimension(12, 25 * _1dp));
		addPart(mPushHeightView, ta.getDrawable(5), ta.getDimension(7, 25 * _1dp), ta.getDimension(6, 25 * _1dp));
		ta.recycle();
		imageView.setOnTouchListener(new DragTouchListener(mPushView, mPushWidthView, mPushHeightView));
		mPushView.setOnTouchListener(new RotateScaleTouchListener(imageView, mPushWidthView, mPushHeightView));
		mPushWidthView.setOnTouchListener(new HorizontalScaleTouchListener(imageView, mPushView, mPushHeightView));
		mPushHeightView.setOnTouchListener(new VerticalScaleTouchListener(imageView, mPushView, mPushWidthView));
	}

	private void addPart(ImageView view, Drawable drawable, float width, float height) {
		view.setBackgroundDrawable(drawable);
		// The touch listeners return false, so a view gets the moves of a gesture only if it takes
		// the down itself.
		view.setClickable(true);
		addView(view, new FrameLayout.LayoutParams((int) width, (int) height));
	}

	/**
	 * Sets the bitmap as the image's background, scales it to fit three quarters of the area (never
	 * enlarging it), centres it in the area and puts the handles on its corner and edges.
	 */
	public void setImage(Bitmap bitmap, int areaWidth, int areaHeight) {
		imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
		float scale = Math.min(1f, Math.min(areaWidth * 0.75f / bitmap.getWidth(), areaHeight * 0.75f / bitmap.getHeight()));
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
		lp.width = (int) (bitmap.getWidth() * scale);
		lp.height = (int) (bitmap.getHeight() * scale);
		lp.leftMargin = (areaWidth - lp.width) / 2;
		lp.topMargin = (areaHeight - lp.height) / 2;
		imageView.setLayoutParams(lp);
		placeHandle(mPushView, lp.leftMargin + lp.width, lp.topMargin + lp.height);
		placeHandle(mPushWidthView, lp.leftMargin + lp.width, lp.topMargin + lp.height / 2);
		placeHandle(mPushHeightView, lp.leftMargin + lp.width / 2, lp.topMargin + lp.height);
	}

	/**
	 * Centres the handle on the point (x, y).
	 */
	private void placeHandle(View handle, int x, int y) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) handle.getLayoutParams();
		lp.leftMargin = x - lp.width / 2;
		lp.topMargin = y - lp.height / 2;
		handle.setLayoutParams(lp);
	}
}
