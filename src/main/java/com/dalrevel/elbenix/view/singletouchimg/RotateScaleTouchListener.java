/*
 * Resizes and rotates a target view from one handle, then keeps two more handles on the target's
 * edges. ACTION_DOWN records all four views' params, the target's size, margins and rotation, the
 * handles' sizes as their params hold them, the touch start and the target's center. Each
 * ACTION_MOVE scales the target by the change in the finger's distance from that center and
 * rotates it by the angle the finger swept around it. It then re-centers this handle on the
 * rotated bottom-right corner, the second handle on the middle of the right edge and the third on
 * the middle of the bottom edge.
 */
package com.dalrevel.elbenix.view.singletouchimg;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

class RotateScaleTouchListener implements View.OnTouchListener {

    private View targetView;
    private View secondView;
    private View thirdView;

    private FrameLayout.LayoutParams viewParams;
    private FrameLayout.LayoutParams targetParams;
    private FrameLayout.LayoutParams secondParams;
    private FrameLayout.LayoutParams thirdParams;

    IntPoint touchStart;
    /**
     * These are -1 until the first touch-down; after that they hold the last move that passed the
     * 5-pixel filter.
     */
    float lastX = -1, lastY = -1;
    int initialWidth, initialHeight, initialLeft, initialTop, initialRotation;
    int viewWidth, viewHeight, viewLeft, viewTop;

    int secondTop, secondLeft;
    int secondWidth, secondHeight;
    int thirdTop, thirdLeft;
    int thirdWidth, thirdHeight;

    private IntPoint center;

    private static final double PI = 3.14159265359;

    /**
     * The angle of the previous handled move, from 0 up to 360; it is reset to 0 on touch-down and
     * consulted only when acos yields NaN.
     */
    double lastAngle;

    public RotateScaleTouchListener(View targetView, View secondView, View thirdView) {
        this.targetView = targetView;
        this.secondView = secondView;
        this.thirdView = thirdView;
    }

    /**
     * Rotates p by angle degrees about center, clockwise as seen on screen, from a start angle
     * that acos limits to 0 to 180 degrees. Example: center (0,0), p (0,10) and angle 90 give a
     * start of 90 degrees, an end of 180 and the result (-10,0).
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
     * Rounds down to hundredths, so sqrt(2) comes out as 1.41.
     */
    private float distance(IntPoint a, IntPoint b) {
        double r = Math.sqrt(((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y)));
        return ((int) (r * 100)) / (float) 100;
    }

    private IntPoint toLocalPoint(FrameLayout.LayoutParams viewParams, MotionEvent event) {
        return new IntPoint(viewParams.leftMargin + (int) event.getX(), viewParams.topMargin + (int) event.getY());
    }

    /**
     * Computed on touch-down only, which fixes the pivot for every move of the gesture.
     */
    private void updateCenter() {
        int x = this.targetView.getLeft() + this.targetView.getWidth() / 2;
        int y = this.targetView.getTop() + this.targetView.getHeight() / 2;
        this.center = new IntPoint(x, y);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int action = event.getAction(); //ACTION_DOWN == 0, ACTION_MOVE == 2

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                secondParams = (FrameLayout.LayoutParams) this.secondView.getLayoutParams();
                thirdParams = (FrameLayout.LayoutParams) this.thirdView.getLayoutParams();
                viewParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                targetParams = (FrameLayout.LayoutParams) this.targetView.getLayoutParams();

                touchStart = toLocalPoint(viewParams, event);

                initialWidth = targetParams.width;
                initialHeight = targetParams.height;
                initialLeft = targetParams.leftMargin;
                initialTop = targetParams.topMargin;
                initialRotation = (int) targetView.getRotation();

                viewLeft = viewParams.leftMargin;
                viewTop = viewParams.topMargin;

                secondLeft = secondParams.leftMargin;
                secondTop = secondParams.topMargin;
                secondWidth = secondParams.width;
                secondHeight = secondParams.height;

                thirdLeft = thirdParams.leftMargin;
                thirdTop = thirdParams.topMargin;
                thirdWidth = thirdParams.width;
                thirdHeight = thirdParams.height;

                viewWidth = viewParams.width;
                viewHeight = viewParams.height;

                lastX = event.getRawX();
                lastY = event.getRawY();
                lastAngle = 0;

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
                // By now viewParams has moved with the handle, so its margins track the finger's
                // position in the parent.
                IntPoint f2 = toLocalPoint(viewParams, event);

                float s1 = distance(oc, f1);
                float s2 = distance(oc, f2);

                // Example: a start distance of 80 from the center and a current one of 120 give a
                // scale of 1.5, so 100 by 60 becomes 150 by 90.
                float scale = s2 / s1;
                int newWidth = (int) (initialWidth * scale);
                int newHeight = (int) (initialHeight * scale);

                // Subtracting half the growth holds the center: a box 25 wider shifts 12 to the
                // left.
                targetParams.leftMargin = initialLeft - (newWidth - initialWidth) / 2;
                targetParams.topMargin = initialTop - (newHeight - initialHeight) / 2;
                targetParams.width = newWidth;
                targetParams.height = newHeight;

                targetView.setLayoutParams(targetParams);


                // ANGLE
                double ang = 180 * Math.acos(((f1.x - oc.x) * (f2.x - oc.x) + (f1.y - oc.y) * (f2.y - oc.y)) / (s1 * s2)) / PI;

                // acos yields NaN for a zero length or a cosine nudged past ±1 by the truncated
                // distances; then 180 is kept if the last angle lay from 90 to 270, and 0
                // otherwise.
                if (Double.isNaN(ang)) {
                    if (!(lastAngle < 90 || lastAngle > 270)) {
                        ang = 180;
                    } else {
                        ang = 0;
                    }
                } else {
                    // A negative cross product means a counter-clockwise sweep on screen: going
                    // from vector (100,0) to (0,-100) first gives 90, which is corrected here to
                    // 270.
                    if ((f2.y - oc.y) * (f1.x - oc.x) < (f1.y - oc.y) * (f2.x - oc.x)) {
                        ang = 360 - ang;
                    }
                }

                lastAngle = ang;

                // Wraps at 360 on top of the rotation read at touch-down: 350 plus 20 gives 10.
                float rotateBy = (float) (initialRotation + ang) % 360;

                targetView.setRotation(rotateBy);

                // All three anchor points come from the resized, unrotated box and are turned by
                // the new rotation about the center measured at touch-down.
                IntPoint rn = rotatePoint(oc, new IntPoint(targetParams.leftMargin + targetParams.width, targetParams.topMargin + targetParams.height), rotateBy);
                IntPoint r1 = rotatePoint(oc, new IntPoint(targetParams.leftMargin + targetParams.width, targetParams.topMargin + targetParams.height / 2), rotateBy);
                IntPoint r2 = rotatePoint(oc, new IntPoint(targetParams.leftMargin + targetParams.width / 2, targetParams.topMargin + targetParams.height), rotateBy);

                // Handles are centered on their anchors using the sizes their params held at
                // touch-down.
                viewParams.leftMargin = rn.x - viewWidth / 2;
                viewParams.topMargin = rn.y - viewHeight / 2;
                view.setLayoutParams(viewParams);

                secondParams.leftMargin = r1.x - secondWidth / 2;
                secondParams.topMargin = r1.y - secondHeight / 2;
                secondView.setLayoutParams(secondParams);

                thirdParams.leftMargin = r2.x - thirdWidth / 2;
                thirdParams.topMargin = r2.y - thirdHeight / 2;
                thirdView.setLayoutParams(thirdParams);
                break;
        }

        return false;
    }
}
