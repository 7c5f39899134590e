/*
 * Drags the text view and its three handles together as one finger moves the text view.
 * ACTION_DOWN caches the four FrameLayout params the first time, then records the raw touch point
 * and every current margin. Each ACTION_MOVE adds the finger's offset from that point to the
 * recorded margins and sets the params back. Screen coordinates keep the reference point fixed
 * while the view itself moves under the finger.
 */
package com.dalrevel.elbenix.view.singletouchimg;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * @类名: ViewOnTouchListener
 * @描述: 拖动View及其控制点的触摸监听器类
 */
class ViewOnTouchListener implements View.OnTouchListener {
	/**
	 * Raw screen position of the latest ACTION_DOWN; ACTION_MOVE relies on a down event having set
	 * it and the cached params first.
	 */
	Point pushPoint;
	int lastImgLeft;
	int lastImgTop;
	int lastPushBtnLeft;
	int lastPushBtnTop;
	int lastPushWidthBtnLeft;
	int lastPushWidthBtnTop;
	int lastPushHeightBtnLeft;
	int lastPushHeightBtnTop;
	/**
	 * Cached on the first down and reused afterwards, so these same objects are edited on every
	 * move.
	 */
	FrameLayout.LayoutParams viewLP;
	FrameLayout.LayoutParams pushBtnLP;
	FrameLayout.LayoutParams pushWidthBtnLP;
	FrameLayout.LayoutParams pushHeightBtnLP;
	private View mPushView;
	private View mPushWidthView;
	private View mPushHeightView;
	
	ViewOnTouchListener(View mPushView, View mPushWidthView, View mPushHeightView) {
		this.mPushView = mPushView;
		this.mPushWidthView = mPushWidthView;
		this.mPushHeightView = mPushHeightView;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			//---------------------------------ACTION_DOWN--------------------------------------//
			case MotionEvent.ACTION_DOWN:
				if (viewLP == null) {
					viewLP = (FrameLayout.LayoutParams) v.getLayoutParams();
				}
				
				if (pushBtnLP == null) {
					pushBtnLP = (FrameLayout.LayoutParams) mPushView.getLayoutParams();
				}
				
				if (pushWidthBtnLP == null) {
					pushWidthBtnLP = (FrameLayout.LayoutParams) mPushWidthView.getLayoutParams();
				}
				
				if (pushHeightBtnLP == null) {
					pushHeightBtnLP = (FrameLayout.LayoutParams) mPushHeightView.getLayoutParams();
				}
				pushPoint = getRawPoint(event);
				
				// Margins at the start of the drag; each move is computed from these rather than
				// added onto the last move, so rounding does not build up.
				lastImgLeft = viewLP.leftMargin;
				lastImgTop = viewLP.topMargin;
				
				lastPushBtnLeft = pushBtnLP.leftMargin;
				lastPushBtnTop = pushBtnLP.topMargin;
				
				lastPushWidthBtnLeft = pushWidthBtnLP.leftMargin;
				lastPushWidthBtnTop = pushWidthBtnLP.topMargin;
				
				lastPushHeightBtnLeft = pushHeightBtnLP.leftMargin;
				lastPushHeightBtnTop = pushHeightBtnLP.topMargin;
				break;
			//---------------------------------ACTION_DOWN--------------------------------------//
			
			//---------------------------------ACTION_MOVE--------------------------------------//
			case MotionEvent.ACTION_MOVE:
				Point p = getRawPoint(event);
				// Example: down at (300, 500) with text view margins (440, 860), then a move to
				// (320, 480) gives dx = 20 and dy = -20, so the margins become (460, 840) and each
				// handle shifts by the same amount.
				float dx = p.x - pushPoint.x;
				float dy = p.y - pushPoint.y;
				viewLP.leftMargin = (int) (lastImgLeft + dx);
				viewLP.topMargin = (int) (lastImgTop + dy);
				v.setLayoutParams(viewLP);
				
				pushBtnLP.leftMargin = (int) (lastPushBtnLeft + dx);
				pushBtnLP.topMargin = (int) (lastPushBtnTop + dy);
				mPushView.setLayoutParams(pushBtnLP);
				
				pushWidthBtnLP.leftMargin = (int) (lastPushWidthBtnLeft + dx);
				pushWidthBtnLP.topMargin = (int) (lastPushWidthBtnTop + dy);
				mPushWidthView.setLayoutParams(pushWidthBtnLP);
				
				pushHeightBtnLP.leftMargin = (int) (lastPushHeightBtnLeft + dx);
				pushHeightBtnLP.topMargin = (int) (lastPushHeightBtnTop + dy);
				mPushHeightView.setLayoutParams(pushHeightBtnLP);
				break;
			//---------------------------------ACTION_MOVE--------------------------------------//
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}
	
	private Point getRawPoint(MotionEvent event) {
		return new Point((int) event.getRawX(), (int) event.getRawY());
	}
}
