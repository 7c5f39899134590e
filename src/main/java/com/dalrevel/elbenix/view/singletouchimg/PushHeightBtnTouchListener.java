/*
 * Stretches or shrinks an image view's height while its height handle is dragged, keeping the
 * image's center fixed and moving all three handles to match. ACTION_DOWN snapshots the layout
 * params of the image and the handles, the starting height and top margin, the touch point in
 * parent coordinates and the image center. Each ACTION_MOVE then scales the starting height by how
 * far the touch now lies from that center compared with where it began. Handle spots are box
 * points rotated about the center by the view's rotation, and MOVE relies on the state DOWN sets.
 */
package com.dalrevel.elbenix.view.singletouchimg;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

class PushHeightBtnTouchListener implements View.OnTouchListener{
	private View mView;
	private View mPushView;
	private View mPushWidthView;
	/**
	 * Pivot for every distance and rotation in ACTION_MOVE; set once per ACTION_DOWN, so it stays
	 * fixed for the whole drag.
	 */
	private Point mViewCenter;
	/**
	 * Raw screen position of the last processed event; -1 means none is recorded yet, which turns
	 * off the small-move filter.
	 */
	float lastX = -1;
	float lastY = -1;
	/**
	 * Touch point at ACTION_DOWN; each move's scale is measured from it, so resizing is relative
	 * to the drag start rather than cumulative.
	 */
	Point pushPoint;
	int lastImgHeight ;
	int lastImgTop ;
	private FrameLayout.LayoutParams pushBtnLP,pushHeightBtnLP,imgLP,
			pushWidthBtnLP;
	
	private static final double PI = 3.14159265359;
	
	public PushHeightBtnTouchListener(View mView,View mPushView, View mPushWidthView) {
		super();
		this.mView = mView;
		this.mPushView = mPushView;
		this.mPushWidthView = mPushWidthView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The params objects are kept and changed in place on every move, and the casts expect
			// all four views to sit in a FrameLayout.
			pushHeightBtnLP = (FrameLayout.LayoutParams)v.getLayoutParams();
			pushWidthBtnLP= (FrameLayout.LayoutParams)mPushWidthView.getLayoutParams();
			pushBtnLP= (FrameLayout.LayoutParams)mPushView.getLayoutParams();
			imgLP= (FrameLayout.LayoutParams)mView.getLayoutParams();
			
			pushPoint = getPushPoint(pushHeightBtnLP,event);
			lastImgHeight = imgLP.height;
			lastImgTop = imgLP.topMargin;
			lastX = event.getRawX();
			lastY = event.getRawY();
			refreshImageCenter();
			break;
		case MotionEvent.ACTION_MOVE:
			//TODO 移動図形 数学
			float rawX = event.getRawX();
			float rawY = event.getRawY();
			if(lastX!=-1){
				float  diffX = Math.abs(rawX - lastX);
				float  diffY = Math.abs(rawY - lastY);
				// Moves under 5 px on both axes are dropped without updating lastX/lastY, so small
				// steps add up until one passes the threshold.
				if(diffX<5&&diffY<5){
					return false;
				}
			}
			lastX = rawX;
			lastY = rawY;
			Point imgCenter = mViewCenter;
			Point oldPushPoint = pushPoint;
			Point newPushPoint = getPushPoint(pushHeightBtnLP,event);
			
			float oldDistance = getDistance(imgCenter, oldPushPoint);
			float newDistance = getDistance(imgCenter, newPushPoint);
			// Example: the touch began 50 px from the center and is now 75 px away, so scale is
			// 1.5.
			float scale = newDistance / oldDistance;
			
			//レイアウトを変更
			int allHeight = (int) (lastImgHeight * scale);
			int oldHeight = lastImgHeight;
			int newHeight = allHeight;
			// Top moves up by half the growth so the vertical center stays put: height 100 to 150
			// with top 50 gives top 25.
			int topMargin = lastImgTop - (newHeight - oldHeight) / 2;
			imgLP.topMargin = topMargin;
			imgLP.height = newHeight;
			mView.setLayoutParams(imgLP);
			
			//方向ボタンを変更
			//ポイント
			Point rbPoint = new Point(imgLP.leftMargin+imgLP.width, imgLP.topMargin + imgLP.height);
			// The rotation is cast to int, so fractional degrees are dropped before the corner is
			// turned about the center.
			Point btnPoint = getAnglePoint(imgCenter, rbPoint, (int)(mView.getRotation()));
			//ボタンをレイアウト
			pushBtnLP.leftMargin = btnPoint.x - mPushView.getWidth() / 2;
			pushBtnLP.topMargin = btnPoint.y - mPushView.getHeight() / 2;
			mPushView.setLayoutParams(pushBtnLP);
			
			//幅ボタンを変更
			//ポイント
			Point rightMidPoint = new Point(imgLP.leftMargin+imgLP.width, imgLP.topMargin + imgLP.height/2);
			btnPoint = getAnglePoint(imgCenter, rightMidPoint, (int)(mView.getRotation()));
			//ボタンをレイアウト
			pushWidthBtnLP.leftMargin = btnPoint.x - mPushWidthView.getWidth() / 2;
			pushWidthBtnLP.topMargin = btnPoint.y - mPushWidthView.getHeight() / 2;
			mPushWidthView.setLayoutParams(pushWidthBtnLP);
			
			//高さボタンを変更
			//ポイント
			Point bottomMidPoint = new Point(imgLP.leftMargin+imgLP.width/2, imgLP.topMargin + imgLP.height);
			btnPoint = getAnglePoint(imgCenter, bottomMidPoint, (int)(mView.getRotation()));
			//ボタンをレイアウト
			pushHeightBtnLP.leftMargin = btnPoint.x - v.getWidth() / 2;
			pushHeightBtnLP.topMargin = btnPoint.y - v.getHeight() / 2;
			v.setLayoutParams(pushHeightBtnLP);
			break;
		}
		return false;
	}
	
	/**
	 * 画像の中心坐標を更新
	 */
	private void refreshImageCenter(){
		int centerX = mView.getLeft() + mView.getWidth() / 2;
		int centerY = mView.getTop() + mView.getHeight() / 2;
		mViewCenter = new Point(centerX, centerY);
	}

	/**
	 * ボタンの坐標を算出
	 */
	private Point getPushPoint(FrameLayout.LayoutParams layoutParams, MotionEvent event) {
		// getX/getY are local to the button, so adding its margins gives the touch point in parent
		// coordinates.
		return new Point(layoutParams.leftMargin + (int) event.getX(), layoutParams.topMargin + (int) event.getY());
	}
	
	/**
	 * 2点の差を算出
	 */
	private float getDistance(Point p1, Point p2) {
		// The root is truncated to two decimals, e.g. sqrt(2) = 1.41421 becomes 1.41.
		return (int) (Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y)) * 100) / 100f;
	}
	
	/**
	 * Takes the point's angle from acos of horizontal offset over distance (between 0 and π), adds
	 * the rotation in radians and returns the point at the same distance. Example: origin (0,0),
	 * source (100,0), angle 90 gives (0,100), a clockwise turn on screen where y points down.
	 */
	private Point getAnglePoint(Point originPoint, Point srcPoint, float angle) {
		float distance = getDistance(originPoint, srcPoint);
		//初期の角度
		double originAngle = Math.acos((srcPoint.x - originPoint.x) / distance);
		//ラジアまで変換
		double rotationAngel = PI * angle / 180.0;
		//TODO ポインタの象限を判定して普通のデカルト座標に変換??
		return new Point((int) (originPoint.x + distance * Math.cos(originAngle + rotationAngel)), (int) (originPoint.y + distance * Math.sin(originAngle + rotationAngel)));
	}
}
