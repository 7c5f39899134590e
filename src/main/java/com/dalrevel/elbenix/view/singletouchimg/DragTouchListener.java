/*
 * Moves a handle view and three companion views together by the same finger offset. ACTION_DOWN
 * stores the raw touch point and each view's starting margins. Each ACTION_MOVE adds the raw
 * displacement since touch-down to those starting margins and applies them, so the four views keep
 * their positions relative to one another.
 */
package com.dalrevel.elbenix.view.singletouchimg;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

class DragTouchListener implements View.OnTouchListener {

    private View secondView;
    private View thirdView;
    private View fourthView;

    /**
     * These are fetched from the views only on the first touch-down and reused afterwards, so
     * later gestures edit the same params objects even if a view has since been given new ones.
     */
    FrameLayout.LayoutParams viewParams, secondParams, thirdParams, fourthParams;

    IntPoint touchStart;
    int initialLeft, initialTop,
            secondInitialLeft, secondInitialTop,
            thirdInitialLeft, thirdInitialTop,
            fourthInitialLeft, fourthInitialTop;

    DragTouchListener(View second, View third, View fourth) {
        this.secondView = second;
        this.thirdView = third;
        this.fourthView = fourth;
    }

    /**
     * Raw screen coordinates are used because the touched view itself moves; coordinates relative
     * to the view would shift under a finger that stays still.
     */
    private IntPoint toRawPoint(MotionEvent motionEvent) {
        return new IntPoint((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int action = event.getAction(); //ACTION_DOWN == 0, ACTION_MOVE == 2

        // Masking removes the pointer-index bits; up and cancel events are ignored.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (viewParams == null)
                    viewParams = (FrameLayout.LayoutParams) view.getLayoutParams();

                if (secondParams == null)
                    secondParams = (FrameLayout.LayoutParams) secondView.getLayoutParams();

                if (thirdParams == null)
                    thirdParams = (FrameLayout.LayoutParams) thirdView.getLayoutParams();

                if (fourthParams == null)
                    fourthParams = (FrameLayout.LayoutParams) fourthView.getLayoutParams();

                touchStart = toRawPoint(event);

                initialLeft = viewParams.leftMargin;
                initialTop = viewParams.topMargin;

                secondInitialLeft = secondParams.leftMargin;
                secondInitialTop = secondParams.topMargin;

                thirdInitialLeft = thirdParams.leftMargin;
                thirdInitialTop = thirdParams.topMargin;

                fourthInitialLeft = fourthParams.leftMargin;
                fourthInitialTop = fourthParams.topMargin;
                break;

            case MotionEvent.ACTION_MOVE:

                final IntPoint touchPoint = toRawPoint(event);

                // Offsets are measured from the touch-down point, not from the last move: a finger
                // 30 right and 10 up gives dX 30 and dY -10.
                final float dX = touchPoint.x - touchStart.x;
                final float dY = touchPoint.y - touchStart.y;

                viewParams.leftMargin = (int) (initialLeft + dX);
                viewParams.topMargin = (int) (initialTop + dY);
                view.setLayoutParams(viewParams);

                secondParams.leftMargin = (int) (secondInitialLeft + dX);
                secondParams.topMargin = (int) (secondInitialTop + dY);
                secondView.setLayoutParams(secondParams);

                thirdParams.leftMargin = (int) (thirdInitialLeft + dX);
                thirdParams.topMargin = (int) (thirdInitialTop + dY);
                thirdView.setLayoutParams(thirdParams);

                fourthParams.leftMargin = (int) (fourthInitialLeft + dX);
                fourthParams.topMargin = (int) (fourthInitialTop + dY);
                fourthView.setLayoutParams(fourthParams);
                break;
        }

        // Returning false leaves the event unconsumed, so the view's own handling still sees it.
        return false;
    }
}
