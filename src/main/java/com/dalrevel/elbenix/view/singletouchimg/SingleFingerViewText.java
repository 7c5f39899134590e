/*
 * Builds a movable text box from an inflated layout holding an AutoResizeTextView and three image
 * handles, giving each of the four views a touch listener that also receives the other views it
 * must keep in step with. Sizes, drawables and start position come from SingleFingerView XML
 * attributes, which parseAttr stores in static fields shared by every instance. On the first
 * measure pass that has layout params, setParamsForView works out the container size in pixels and
 * setViewToAttr places the text view and its handles through FrameLayout margins. Later measures
 * leave positions to the touch listeners.
 */
package com.dalrevel.elbenix.view.singletouchimg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalrevel.elbenix.R;

/**
 * @类名: SingleFingerViewText
 * @描述: 单指触摸的自定义View
 */
public class SingleFingerViewText extends LinearLayout {
	//------------------------------ 定义属性相关变量-------------------------------------//
	private static boolean mCenterInParent = true ;
	/**
	 * Every attribute field below is static, so all instances share one set: each constructor's
	 * parseAttr overwrites them, and setViewToAttr of any instance reads whatever was parsed last.
	 * A field whose attribute never appears keeps an earlier value, 0 or null at first.
	 */
	private static Drawable mImageDrawable;
	private static float mImageHeight;
	private static float mImageWidth;
	private static int mLeft;
	private static Drawable mPushHeightImageDrawable;
	private static float mPushHeightImageHeight;
	private static float mPushHeightImageWidth;
	private static Drawable mPushImageDrawable;
	private static float mPushImageHeight;
	private static float mPushImageWidth;
	private static Drawable mPushWidthImageDrawable;
	private static float mPushWidthImageHeight;
	private static float mPushWidthImageWidth;
	private static int mTop;
	/**
	 * Pixels per dp, e.g. 3.0 on a 480 dpi screen, where 200 * _1dp is 600 px.
	 */
	private static float _1dp;                                  //密度
	/**
	 * Per-instance guard so that setParamsForView lays out the children only once.
	 */
	private boolean hasSetParamsForView = false;                //是否设置过参数为View了
	//------------------------------ 定义属性相关变量-------------------------------------//
	
	//------------------------------ 动态显示 view------------------------------------------//
	public AutoResizeTextView mView;   //需要显示的View
	public AutoResizeTextView textView;       //this instance's text view (the same as mView)
	public ImageView mPushView;               //拉伸整个View区域控制点
	public ImageView mPushWidthView;         //拉伸View宽控制点
	public ImageView mPushHeightView;       //拉伸View高控制点
	//------------------------------ 动态显示 view------------------------------------------//
	
	
	//------------------------------ 构造方法 ------------------------------------------//
	public SingleFingerViewText(Context context) {
		this(context, null);
	}
	
	public SingleFingerViewText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SingleFingerViewText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Computed before parseAttr because parseAttr multiplies its default sizes by it.
		_1dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
		parseAttr(context, attrs);
		// The inflated root fills this LinearLayout; the casts in setViewToAttr and
		// ViewOnTouchListener need the text view and handles to carry FrameLayout.LayoutParams,
		// otherwise a ClassCastException is thrown.
		View view = View.inflate(context, R.layout.singletouchtext,null);
		addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mPushView = (ImageView) view.findViewById(R.id.push_view);
		mPushWidthView = (ImageView) view.findViewById(R.id.push_width_view);
		mPushHeightView = (ImageView) view.findViewById(R.id.push_height_view);
		// mView and textView refer to the same object.
		mView = textView = (AutoResizeTextView) view.findViewById(R.id.view);
		//设置按钮触摸事件
		mPushView.setOnTouchListener(new PushBtnTouchListener(mView, mPushWidthView, mPushHeightView));
		mPushWidthView.setOnTouchListener(new PushWidthBtnTouchListener(mView, mPushView, mPushHeightView));
		mPushHeightView.setOnTouchListener(new PushHeightBtnTouchListener(mView, mPushView, mPushWidthView));
		mView.setOnTouchListener(new ViewOnTouchListener(mPushView, mPushWidthView, mPushHeightView));
		initForSingleFingerViewText();
	}
	//------------------------------ 构造方法 ------------------------------------------//
	
	/**
	 * @方法名: parseAttr()
	 * @描述: 解析属性
	 * @返回: void
	 */
	private void parseAttr(Context context, AttributeSet attrs) {
		// The shorter constructors pass null here, so nothing is parsed and the static fields keep
		// their current values.
		if (attrs == null) return;
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SingleFingerView);
		if (ta != null) {
			// getIndexCount and getIndex cover only attributes that have a value, so an attribute
			// left out of the XML leaves its field unchanged instead of taking the default passed
			// to getDimension.
			int indexCount = ta.getIndexCount();
			for (int i = 0; i < indexCount; i++) {
				// 索引为 SingleFingerView 样式属性的下标
				int index = ta.getIndex(i);
				// The numbers are positions within R.styleable.SingleFingerView, so that
				// styleable's attribute order must match these branches.
				if (index == 0) {
					mCenterInParent = ta.getBoolean(index, true);
				} else if (index == 1) {
					mImageDrawable = ta.getDrawable(index);
				} else if (index == 2) {
					mImageHeight = ta.getDimension(index, 200 * _1dp);
				} else if (index == 3) {
					mImageWidth = ta.getDimension(index, 200 * _1dp);
				} else if (index == 8) {
					mPushImageDrawable = ta.getDrawable(index);
				} else if (index == 10) {
					mPushImageWidth = ta.getDimension(index, 25 * _1dp);
				} else if (index == 9) {
					mPushImageHeight = ta.getDimension(index, 25 * _1dp);
				} else if (index == 11) {
					mPushWidthImageDrawable = ta.getDrawable(index);
				} else if (index == 13) {
					mPushWidthImageWidth = ta.getDimension(index, 25 * _1dp);
				} else if (index == 12) {
					mPushWidthImageHeight = ta.getDimension(index, 25 * _1dp);
				} else if (index == 5) {
					mPushHeightImageDrawable = ta.getDrawable(index);
				} else if (index == 7) {
					mPushHeightImageWidth = ta.getDimension(index, 25 * _1dp);
				} else if (index == 6) {
					mPushHeightImageHeight = ta.getDimension(index, 25 * _1dp);
				} else if (index == 4) {
					// Margins are truncated to whole pixels; setViewToAttr later treats negative
					// values as 0.
					mLeft = (int) ta.getDimension(index, 0 * _1dp);
				} else if (index == 14) {
					mTop = (int) ta.getDimension(index, 0 * _1dp);
				}
			}
			// The TypedArray must not be read after it is recycled.
			ta.recycle();
		}
	}

	/**
	 * Applies only the drawables that were supplied, sizes the text view, and places it either
	 * centred in width x height or at (mLeft, mTop), then puts each handle's centre on an edge or
	 * corner of it. Example: a 1080 x 1920 container with a 200 x 200 px image gives margins
	 * 540-100 = 440 and 960-100 = 860.
	 */
	public void setViewToAttr(int width, int height) {
		if (SingleFingerViewText.mImageDrawable != null) {
			mView.setBackgroundDrawable(SingleFingerViewText.mImageDrawable);
		}
		
		if (SingleFingerViewText.mPushImageDrawable != null) {
			mPushView.setBackgroundDrawable(SingleFingerViewText.mPushImageDrawable);
		}
		
		if (SingleFingerViewText.mPushWidthImageDrawable != null) {
			mPushWidthView.setBackgroundDrawable(SingleFingerViewText.mPushWidthImageDrawable);
		}
		
		if (SingleFingerViewText.mPushHeightImageDrawable != null) {
			mPushHeightView.setBackgroundDrawable(SingleFingerViewText.mPushHeightImageDrawable);
		}
		
		// The same params object is edited and then set back, which triggers a new layout.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mView.getLayoutParams();
		lp.width = (int) SingleFingerViewText.mImageWidth;
		lp.height = (int) SingleFingerViewText.mImageHeight;
		
		int dpX, dpY;
		// Integer halving rounds down, so an odd container or image size can shift the centre by
		// one pixel.
		if (SingleFingerViewText.mCenterInParent) {
			dpX = width / 2 - lp.width / 2;
			dpY = height / 2 - lp.height / 2;
		} else {
			// Negative offsets become 0, so the view never starts above or left of the container's
			// origin.
			dpX = SingleFingerViewText.mLeft > 0 ? SingleFingerViewText.mLeft : 0;
			dpY = SingleFingerViewText.mTop > 0 ? SingleFingerViewText.mTop : 0;
		}
		
		lp.leftMargin = dpX;
		lp.topMargin = dpY;
		
		mView.setLayoutParams(lp);           //设置LayoutParams
		
		// The whole-view handle is centred on the bottom-right corner: with 50 x 50 px handles in
		// the example, left = 440+200-25 = 615 and top = 860+200-25 = 1035.
		FrameLayout.LayoutParams pushBtnLP = (FrameLayout.LayoutParams) mPushView.getLayoutParams();
		pushBtnLP.width = (int) mPushImageWidth;
		pushBtnLP.height = (int) mPushImageHeight;
		pushBtnLP.leftMargin = (int) (lp.leftMargin + mImageWidth - mPushImageWidth / 2);
		pushBtnLP.topMargin = (int) (lp.topMargin + mImageHeight - mPushImageHeight / 2);
		mPushView.setLayoutParams(pushBtnLP);
		
		// The width handle is centred on the right edge's midpoint: left 615, top 860+100-25 = 935
		// in the example.
		FrameLayout.LayoutParams pushWidthBtnLP = (FrameLayout.LayoutParams) mPushWidthView.getLayoutParams();
		pushWidthBtnLP.width = (int) mPushWidthImageWidth;
		pushWidthBtnLP.height = (int) mPushWidthImageHeight;
		pushWidthBtnLP.leftMargin = (int) (lp.leftMargin + mImageWidth - mPushWidthImageWidth / 2);
		pushWidthBtnLP.topMargin = (int) (lp.topMargin + mImageHeight / 2 - mPushWidthImageHeight / 2);
		mPushWidthView.setLayoutParams(pushWidthBtnLP);
		
		// The height handle is centred on the bottom edge's midpoint: left 440+100-25 = 515, top
		// 1035 in the example.
		FrameLayout.LayoutParams pushHeightBtnLP = (FrameLayout.LayoutParams) mPushHeightView.getLayoutParams();
		pushHeightBtnLP.width = (int) mPushHeightImageWidth;
		pushHeightBtnLP.height = (int) mPushHeightImageHeight;
		pushHeightBtnLP.leftMargin = (int) (lp.leftMargin + mImageWidth / 2 - mPushHeightImageWidth / 2);
		pushHeightBtnLP.topMargin = (int) (lp.topMargin + mImageHeight - mPushHeightImageHeight / 2);
		mPushHeightView.setLayoutParams(pushHeightBtnLP);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs after the framework's own measure; the guard inside setParamsForView makes it act
		// on only one pass.
		setParamsForView(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * @方法名: setParamsForView()
	 * @描述: 首次测量时按属性设置子View的布局参数
	 * @返回: void
	 */
	private void setParamsForView(int widthMeasureSpec, int heightMeasureSpec) {
		// Returns early until layout params exist, and on every call after the first pass that
		// gets through, so later measures never reset positions or sizes changed by the touch
		// listeners.
		if (getLayoutParams() == null || hasSetParamsForView) return;
		System.out.println("setParamsForView");
		hasSetParamsForView = true;
		
		int width = getLayoutParams().width;
		// MATCH_PARENT and WRAP_CONTENT are replaced by the size from the measure spec. Any other
		// value is used as given.
		if (width == ViewGroup.LayoutParams.MATCH_PARENT || width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// With WRAP_CONTENT this is the parent's upper bound, not a size measured from
			// content.
			width = View.MeasureSpec.getSize(widthMeasureSpec);
		}
		
		int height = getLayoutParams().height;
		if (height == ViewGroup.LayoutParams.MATCH_PARENT || height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			height = View.MeasureSpec.getSize(heightMeasureSpec);
		}
		setViewToAttr(width, height);
	}
	
	private void initForSingleFingerViewText() {
	}
}
