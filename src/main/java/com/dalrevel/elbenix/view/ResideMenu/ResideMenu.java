package com.dalrevel.elbenix.view.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Side menu that sits behind the activity's content. Opening it shrinks the content by the scale
 * value and moves it aside, showing the items of that side (0 left, 1 right) beside it. A tap on
 * the shrunken content closes it, and a long sideways swipe opens the side it comes from.
 */
public class ResideMenu extends FrameLayout {

    public interface OnMenuListener {
        // Called when the menu opens.
        void openMenu();
        // Called when the menu closes.
        void closeMenu();
    }

    private static final int DURATION = 250;

    private LinearLayout[] mMenus = new LinearLayout[2];
    private View mContent;
    private OnMenuListener mMenuListener;
    private float mScaleValue = 0.5f;
    private boolean mUse3D;
    private boolean mOpened;
    private int mSwipeDirectionDisabled = -1;
    private float mDownX, mDownY;

    public ResideMenu(Context context) {
        super(context);
        for (int i = 0; i < 2; i++) {
            mMenus[i] = new LinearLayout(context);
            mMenus[i].setOrientation(LinearLayout.VERTICAL);
            mMenus[i].setGravity((i == 0 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
            mMenus[i].setVisibility(GONE);
            addView(mMenus[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Moves the decor view's content into this menu and puts the menu in its place, so the menu
     * lies behind the content. Call it before setContentView: the content view set later lands
     * in the same frame.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mContent = decor.getChildAt(0);
        decor.removeViewAt(0);
        addView(mContent);
        decor.addView(this, 0);
    }

    public void addMenuItem(ResideMenuItem item, int direction) {
        mMenus[direction].addView(item, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void closeMenu() {
        if (!mOpened) {
            return;
        }
        mOpened = false;
        mContent.animate().scaleX(1).scaleY(1).rotationY(0).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Reopened meanwhile: keep the items shown.
                if (!mOpened) {
                    mMenus[0].setVisibility(GONE);
                    mMenus[1].setVisibility(GONE);
                }
            }
        });
        if (mMenuListener != null) {
            mMenuListener.closeMenu();
        }
    }

    /**
     * While the menu is open, a touch on the shrunken content closes the menu (on release) and
     * reaches nothing else. While it is closed, a release more than a third of the width sideways
     * from where the touch began, and mostly sideways, opens the menu on the side the swipe comes
     * from unless that side is disabled; the content then gets a cancel instead of the release.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mOpened) {
            Rect contentRect = new Rect();
            mContent.getHitRect(contentRect);
            if (contentRect.contains((int) ev.getX(), (int) ev.getY())) {
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    closeMenu();
                }
                return true;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - mDownX;
            int direction = dx > 0 ? 0 : 1;
            if (Math.abs(dx) > getWidth() / 3 && Math.abs(dx) > 2 * Math.abs(ev.getY() - mDownY)
                    && direction != mSwipeDirectionDisabled) {
                openMenu(direction);
                ev.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Shrinks the content towards the far side (the pivot lies half a width beyond it) so the
     * items of the given side show beside it.
     */
    public void openMenu(int direction) {
        mOpened = true;
        mContent.setPivotX(direction == 0 ? mContent.getWidth() * 1.5f : mContent.getWidth() * -0.5f);
        mContent.setPivotY(mContent.getHeight() * 0.5f);
        mMenus[1 - direction].setVisibility(GONE);
        mMenus[direction].setVisibility(VISIBLE);
        mContent.animate().scaleX(mScaleValue).scaleY(mScaleValue)
                .rotationY(mUse3D ? (direction == 0 ? -10 : 10) : 0).setDuration(DURATION);
        if (mMenuListener != null) {
            mMenuListener.openMenu();
        }
    }

    /**
     * Releases the listener and the items.
     */
    public void release() {
        mMenuListener = null;
        mMenus[0].removeAllViews();
        mMenus[1].removeAllViews();
    }

    public void setBackground(int drawable) {
        setBackgroundResource(drawable);
    }

    public void setMenuListener(OnMenuListener listener) {
        mMenuListener = listener;
    }

    /**
     * The size of the content while the menu is open, between 0 and 1.
     */
    public void setScaleValue(float scaleValue) {
        mScaleValue = scaleValue;
    }

    /**
     * Swipes towards this side's menu (0 left, 1 right) no longer open it.
     */
    public void setSwipeDirectionDisable(int direction) {
        mSwipeDirectionDisabled = direction;
    }

    /**
     * With 3D on, the open content is also turned slightly about its vertical axis.
     */
    public void setUse3D(boolean use3D) {
        mUse3D = use3D;
    }
}
