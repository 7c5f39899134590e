/*
 * Stretches a target view's height from a handle view about a fixed vertical center, then moves
 * three handles onto the target's rotated edges. ACTION_DOWN stores the params, the starting
 * height and top margin, the touch start and the target's center. Each ACTION_MOVE scales the
 * height by how much the finger's distance from that center changed, in whichever direction the
 * finger moves. The target's rotation is only read, and the resized box places the second handle
 * at the bottom-right corner, the third at the middle of the right edge and this handle at the
 * middle of the bottom edge.
 */
package com.dalrevel.elbenix.view.singletouchimg;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

class VerticalScaleTouchListener implements View.OnTouchListener {

    private View targetView;
    private View secondView, thirdView;

    private FrameLayout.LayoutParams targetParams, viewParams, secondParams, thirdParams;

    IntPoint touchStart;
    /**
     * These stay -1 until touch-down sets them; after that they track the last move that was acted
     * on.
     */
    float lastX = -1, lastY = -1;
    int initialHeight, initialTop;

    private IntPoint center;

    private static final double PI = 3.14159265359;

    public VerticalScaleTouchListener(View targetView, View secondView, View thirdView) {
        this.targetView = targetView;
        this.secondView = secondView;
        this.thirdView = thirdView;
    }

    /**
     * Turns p about center by angle degrees, clockwise on screen, from a start angle that acos
     * confines to 0 to 180 degrees; center (0,0), p (10,0) and 90 degrees give (0,10).
     */
    private IntPoint rotatePoint(IntPoint center, IntPoint p, float angle) {
        float d = distance(center, p);
        double alpha = PI * angle / 180;
        double acos = Math.acos((p.x - center.x) / d);
        double x = center.x + d * Math.cos(acos + alpha);
        double y = center.y + d * Math.sin(acos + alpha);
        return new IntPoint((int) x, (int) y);
    }

    /**
     * Truncated to two decimals: 3.1622 becomes 3.16.
     */
    private float distance(IntPoint a, IntPoint b) {
        double r = Math.sqrt(((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y)));
        return ((int) (r * 100)) / (float) 100;
    }

    private IntPoint toLocalPoint(FrameLayout.LayoutParams viewParams, MotionEvent event) {
        return new IntPoint(viewParams.leftMargin + (int) event.getX(), viewParams.topMargin + (int) event.getY());
    }

    /**
     * Measured only at touch-down; the centered resizing below leaves it in place.
     */
    private void updateCenter() {
        int x = this.targetView.getLeft() + this.targetView.getWidth() / 2;
        int y = this.targetView.getTop() + this.targetView.getHeight() / 2;
        this.center = new IntPoint(x, y);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int action = event.getAction(); //ACTION_DOWN == 0, ACTION_MOVE == 2

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                viewParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                thirdParams = (FrameLayout.LayoutParams) thirdView.getLayoutParams();
                secondParams = (FrameLayout.LayoutParams) secondView.getLayoutParams();
                targetParams = (FrameLayout.LayoutParams) targetView.getLayoutParams();

                touchStart = toLocalPoint(viewParams, event);

                initialHeight = targetParams.height;
                initialTop = targetParams.topMargin;

                lastX = event.getRawX();
                lastY = event.getRawY();

                updateCenter();
                break;
            case MotionEvent.ACTION_MOVE:

                final float x = event.getRawX();
                final float y = event.getRawY();

                // Ignore moves of less than 5 pixels in both directions
                if (lastX != -1 && Math.abs(x - lastX) < 5 && Math.abs(y - lastY) < 5) {
                    return false;
                }

                lastX = x;
                lastY = y;


                // SIZE
                IntPoint oc = center;

                IntPoint f1 = touchStart;
                // The handle's margins change on every move, so reading them now keeps f2
                // comparable with touchStart.
                IntPoint f2 = toLocalPoint(viewParams, event);

                float s1 = distance(oc, f1);
                float s2 = distance(oc, f2);

                // Example: s1 50 and s2 75 give 1.5, so a height of 120 becomes 180 and the top
                // margin moves 30 up.
                float scale = s2 / s1;
                int newHeight = (int) (initialHeight * scale);

                targetParams.topMargin = initialTop - (newHeight - initialHeight) / 2;
                targetParams.height = newHeight;

                targetView.setLayoutParams(targetParams);

                // Rotation is cut to whole degrees. Bounds come from the params just set.
                IntPoint rn = rotatePoint(oc, new IntPoint(targetParams.leftMargin + targetParams.width, targetParams.topMargin + targetParams.height), (int) (targetView.getRotation()));

                // The second handle goes to the rotated bottom-right corner.
                secondParams.leftMargin = rn.x - this.secondView.getWidth() / 2;
                secondParams.topMargin = rn.y - this.secondView.getHeight() / 2;
                secondView.setLayoutParams(secondParams);


                IntPoint r1 = rotatePoint(oc, new IntPoint(targetParams.leftMargin + targetParams.width, targetParams.topMargin + targetParams.height / 2), (int) (targetView.getRotation()));

                // The third handle goes to the middle of the right edge.
                thirdParams.leftMargin = r1.x - this.thirdView.getWidth() / 2;
                thirdParams.topMargin = r1.y - this.thirdView.getHeight() / 2;
                thirdView.setLayoutParams(thirdParams);


                IntPoint r2 = rotatePoint(oc, new IntPoint(targetParams.leftMargin + targetParams.width / 2, targetParams.topMargin + targetParams.height), (int) (targetView.getRotation()));

                // This handle follows the middle of the bottom edge.
                viewParams.leftMargin = r2.x - view.getWidth() / 2;
                viewParams.topMargin = r2.y - view.getHeight() / 2;
                view.setLayoutParams(viewParams);
                break;
        }

        return false;
    }

}
