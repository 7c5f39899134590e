/*
 * Stretches or shrinks an image view's width while its width handle is dragged, keeping the
 * horizontal center in place and moving all three handles along. ACTION_DOWN records the layout
 * params of the image and handles, the starting width and left margin, the touch point in parent
 * coordinates and the image center taken from the view's laid-out bounds. Each ACTION_MOVE
 * compares the touch's current distance from that center with its distance at the start and
 * applies the ratio to the starting width. The three handles are then put at the right-bottom
 * corner, right-edge middle and bottom-edge middle, each rotated about the fixed center by the
 * view's rotation.
 */
package com.dalrevel.elbenix.view.singletouchimg;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

class PushWidthBtnTouchListener implements View.OnTouchListener{
	private View mView;
	private View mPushView;
	private View mPushHeightView;
	/**
	 * Computed from getLeft/getTop and the view size on ACTION_DOWN only; the width change keeps
	 * this center where it is, so it stays valid through the drag.
	 */
	private Point mViewCenter;
	float lastX = -1;
	float lastY = -1;
	/**
	 * Start of the drag in parent coordinates, paired with lastImgWidth so every move rescales
	 * from the initial size.
	 */
	Point pushPoint;
	int lastImgWidth ;
	int lastImgLeft ;
	private FrameLayout.LayoutParams pushBtnLP,pushHeightBtnLP,imgLP,
			pushWidthBtnLP;
	
	private static final double PI = 3.14159265359;
	
	public PushWidthBtnTouchListener(View mView,View mPushView, View mPushHeightView) {
		super();
		this.mView = mView;
		this.mPushView = mPushView;
		this.mPushHeightView = mPushHeightView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			pushWidthBtnLP = (FrameLayout.LayoutParams)v.getLayoutParams();
			pushHeightBtnLP= (FrameLayout.LayoutParams)mPushHeightView.getLayoutParams();
			pushBtnLP= (FrameLayout.LayoutParams)mPushView.getLayoutParams();
			imgLP= (FrameLayout.LayoutParams)mView.getLayoutParams();
			
			// The handle's margins plus the event's local offset place the finger in the same
			// coordinates as the image center.
			pushPoint = getPushPoint(pushWidthBtnLP,event);
			lastImgWidth = imgLP.width;
			lastImgLeft = imgLP.leftMargin;
			lastX = event.getRawX();
			lastY = event.getRawY();
			refreshImageCenter();
			break;
		case MotionEvent.ACTION_MOVE:
			float rawX = event.getRawX();
			float rawY = event.getRawY();
			if(lastX!=-1){
				float  diffX = Math.abs(rawX - lastX);
				float  diffY = Math.abs(rawY - lastY);
				// A move below 5 px on both axes returns early and keeps the old lastX/lastY, so
				// slow drags still trigger once enough distance builds up.
				if(diffX<5&&diffY<5){
					return false;
				}
			}
			lastX = rawX;
			lastY = rawY;
			Point imgCenter = mViewCenter;
			Point oldPushPoint = pushPoint;
			Point newPushPoint = getPushPoint(pushWidthBtnLP,event);
			
			float oldDistance = getDistance(imgCenter, oldPushPoint);
			float newDistance = getDistance(imgCenter, newPushPoint);
			// Example: starting 80 px from the center and now 60 px away gives 0.75, so a width of
			// 200 becomes 150.
			float scale = newDistance / oldDistance;
			
			//レイアウトを変更
			int allWidth = (int) (lastImgWidth * scale);
			int oldWidth = lastImgWidth;
			int newWidth = allWidth;
			// The left shifts by half the growth, e.g. width 200 -> 260 with left 40 gives left 10.
			int leftMargin = lastImgLeft - (newWidth - oldWidth) / 2;
			imgLP.leftMargin = leftMargin;
			imgLP.width = newWidth;
			mView.setLayoutParams(imgLP);
			
			//方向ボタンを変更
			//ポイント
			Point rbPoint = new Point(imgLP.leftMargin+imgLP.width, imgLP.topMargin + imgLP.height);
			// Handle spots use the params just set, as the view's bounds keep the old size until the
			// next layout pass.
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
			pushWidthBtnLP.leftMargin = btnPoint.x - v.getWidth() / 2;
			pushWidthBtnLP.topMargin = btnPoint.y - v.getHeight() / 2;
			v.setLayoutParams(pushWidthBtnLP);
			
			//高さボタンを変更
			//ポイント
			Point bottomMidPoint = new Point(imgLP.leftMargin+imgLP.width/2, imgLP.topMargin + imgLP.height);
			btnPoint = getAnglePoint(imgCenter, bottomMidPoint, (int)(mView.getRotation()));
			//ボタンをレイアウト
			pushHeightBtnLP.leftMargin = btnPoint.x - mPushHeightView.getWidth() / 2;
			pushHeightBtnLP.topMargin = btnPoint.y - mPushHeightView.getHeight() / 2;
			mPushHeightView.setLayoutParams(pushHeightBtnLP);
			break;
		}
		// Both branches and the early return give false, so this listener never marks the event as
		// consumed.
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
		return new Point(layoutParams.leftMargin + (int) event.getX(), layoutParams.topMargin + (int) event.getY());
	}
	
	/**
	 * 2点の差を算出
	 */
	private float getDistance(Point p1, Point p2) {
		// Distance truncated to two decimals: a 3-by-4 offset gives exactly 5.0, while sqrt(8) =
		// 2.8284 becomes 2.82.
		return (int) (Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y)) * 100) / 100f;
	}
	
	/**
	 * Places srcPoint at the same distance from originPoint but turned by angle degrees; the
	 * starting angle comes from acos of the horizontal offset over the distance, so it falls
	 * between 0 and π.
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
