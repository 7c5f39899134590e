/*
 * Turns a drag on a handle view into a resize and rotation of a target view, capped by a maximum
 * size. ACTION_DOWN records the target's params, size, margins and rotation, the touch start and
 * the target's center. Each later ACTION_MOVE scales the target by how much the finger's distance
 * from that center changed, rotates it by the angle the finger swept around it, and parks the
 * handle on the rotated bottom-right corner. The move branch relies on state that only the down
 * branch fills.
 */
package com.dalrevel.elbenix.view.singletouchimg;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

class BoundedRotateTouchListener implements View.OnTouchListener {

    private View targetView;

    private FrameLayout.LayoutParams viewParams;
    private FrameLayout.LayoutParams rotatedParams;

    IntPoint touchStart;
    /**
     * -1 means no event has been recorded yet; after that, the 5-pixel filter compares against the
     * last move that was acted on.
     */
    float lastX = -1, lastY = -1;
    int initialWidth, initialHeight, initialLeft, initialTop, initialRotation;
    int viewWidth, viewHeight, viewLeft, viewTop;

    private int maxWidth, maxHeight;
    private IntPoint center;

    private static final double PI = 3.14159265359;

    double lastAngle;

    public BoundedRotateTouchListener(View targetView, int maxWidth, int maxHeight) {
        this.targetView = targetView;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /**
     * Turns p clockwise on screen about center, since y grows downward. acos only yields 0 to 180
     * degrees, which fits points level with or below center. Example: center (0,0), p (10,0) and
     * angle 90 give a start angle of 0 degrees, an end angle of 90 and the result (0,10).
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
     * Truncated, not rounded, to two decimals: 1.41421 becomes 1.41.
     */
    private float distance(IntPoint a, IntPoint b) {
        double r = Math.sqrt(((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y)));
        return ((int) (r * 100)) / (float) 100;
    }

    private IntPoint toLocalPoint(FrameLayout.LayoutParams viewParams, MotionEvent event) {
        return new IntPoint(viewParams.leftMargin + (int) event.getX(), viewParams.topMargin + (int) event.getY());
    }

    /**
     * Measured only on ACTION_DOWN, so the pivot stays fixed while the margins change during the
     * gesture.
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
                viewParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                rotatedParams = (FrameLayout.LayoutParams) this.targetView.getLayoutParams();

                touchStart = toLocalPoint(viewParams, event);

                initialWidth = rotatedParams.width;
                initialHeight = rotatedParams.height;
                initialLeft = rotatedParams.leftMargin;
                initialTop = rotatedParams.topMargin;
                initialRotation = (int) targetView.getRotation();

                viewLeft = viewParams.leftMargin;
                viewTop = viewParams.topMargin;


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
                // The handle moves on every move, so reading its current margins keeps f2 in the
                // same coordinates as touchStart.
                IntPoint f2 = toLocalPoint(viewParams, event);

                float s1 = distance(oc, f1);
                float s2 = distance(oc, f2);

                // Example: s1 100 and s2 150 give 1.5, turning a width of 200 into 300.
                float scale = s2 / s1;
                int newWidth = (int) (initialWidth * scale);
                int newHeight = (int) (initialHeight * scale);

                // The whole move, rotation included, is dropped only when both sides exceed their
                // limits.
                if (newWidth > maxWidth && newHeight > maxHeight) return false;

                // Growing from 200 to 300 wide shifts the margin 50 left, which keeps the center
                // fixed.
                rotatedParams.leftMargin = initialLeft - (newWidth - initialWidth) / 2;
                rotatedParams.topMargin = initialTop - (newHeight - initialHeight) / 2;
                rotatedParams.width = newWidth;
                rotatedParams.height = newHeight;

                targetView.setLayoutParams(rotatedParams);


                // ANGLE
                double ang = 180 * Math.acos(((f1.x - oc.x) * (f2.x - oc.x) + (f1.y - oc.y) * (f2.y - oc.y)) / (s1 * s2)) / PI;

                // NaN comes from a zero length or from a cosine pushed past ±1 by the truncated
                // distances; the previous angle then picks 180 or 0.
                if (Double.isNaN(ang)) {
                    if (!(lastAngle < 90 || lastAngle > 270)) {
                        ang = 180;
                    } else {
                        ang = 0;
                    }
                } else {
                    // A negative cross product means the finger swept counter-clockwise, so going
                    // from vector (100,0) to (0,-100) turns 90 into 270.
                    if ((f2.y - oc.y) * (f1.x - oc.x) < (f1.y - oc.y) * (f2.x - oc.x)) {
                        ang = 360 - ang;
                    }
                }

                lastAngle = ang;

                // Wraps at 360: a rotation of 300 at touch-down plus 90 gives 30.
                float rotateBy = (float) (initialRotation + ang) % 360;

                targetView.setRotation(rotateBy);

                IntPoint rn = rotatePoint(oc, new IntPoint(rotatedParams.leftMargin + rotatedParams.width, rotatedParams.topMargin + rotatedParams.height), rotateBy);

                viewParams.leftMargin = rn.x - viewWidth / 2;
                viewParams.topMargin = rn.y - viewHeight / 2;
                view.setLayoutParams(viewParams);
                break;
        }

        return false;
    }
}
