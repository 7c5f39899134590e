/*
 * Resizes and rotates an image view as a drag handle moves, keeping the image centered where it
 * was when the finger went down. ACTION_DOWN snapshots the image's and the three handles' layout
 * params, the press point and the image center. Each later ACTION_MOVE compares the current touch
 * with that press point. The distance ratio to the center sets the new size, and the angle between
 * the two center-to-touch vectors is added to the starting rotation. The dragged handle and the
 * width and height handles are then moved onto the rotated bottom-right corner, right-edge
 * midpoint and bottom-edge midpoint.
 */
package com.dalrevel.elbenix.view.singletouchimg;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 *  根据手指滑动的距离计算图片需要缩放的比例
 *  rawX是手指在手机屏幕上滑动的X，而getX是手指在控件上的坐标。
 */

class PushBtnTouchListener implements View.OnTouchListener {

    /**图片*/
    private View mView;

    /**宽度按钮*/
    private View mPushWidthView;
    /**高度按钮*/
    private View mPushHeightView;

    /**上一次移动的x*/
    float lastX=-1;
    /**上一次移动的y*/
    float lastY=-1;

    /**PI*/
    private static final double PI = 3.14159265359;
    /**
     * Pivot for both scaling and rotation, captured once per press, so every move in a drag works
     * around the same point.
     */
    private Point mViewCenter;
    private FrameLayout.LayoutParams pushWidthBtnLP;
    private FrameLayout.LayoutParams pushHeightBtnLP;
    private FrameLayout.LayoutParams pushBtnLP;
    /**
     * Press point in parent coordinates; every move measures its distance and angle against this
     * fixed reference.
     */
    Point pushPoint;

    /**上一次旋转的角度*/
    int lastImgAngle;
    /**
     * Values from ACTION_DOWN; each move derives size and rotation from these rather than from the
     * previous move, so rounding does not build up across a drag.
     */
    private FrameLayout.LayoutParams imgLP;
    int lastImgWidth;
    int lastImgHeight;
    int lastImgLeft;
    int lastImgTop;
    int lastPushBtnLeft;
    int lastPushBtnTop;
    int lastPushWidthBtnLeft;
    int lastPushWidthBtnTop;
    int lastPushHeightBtnLeft;
    int lastPushHeightBtnTop;

    /**
     * Handle sizes, used to put each handle's center on its computed point.
     */
    int pushWidthImgWidth;
    int pushWidthImgHeight;

    int pushHeightImgWidth;
    int pushHeightImgHeight;

    int pushImgWidth;
    int pushImgHeight;

    /**上一次计算出的旋转夹角*/
    double lastComAngle;

    /**
     * 构造方法
     * @param mView 图片
     * @param mPushWidthView 宽度按钮
     * @param mPushHeightView 高度按钮
     *
     */
    public PushBtnTouchListener(View mView,View mPushWidthView, View mPushHeightView) {
        this.mView = mView;//图片
        this.mPushWidthView = mPushWidthView;
        this.mPushHeightView = mPushHeightView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN://手指按下
                //手指点击位置需要修正
                pushWidthBtnLP = (FrameLayout.LayoutParams) mPushWidthView.getLayoutParams();
                pushHeightBtnLP = (FrameLayout.LayoutParams) mPushHeightView.getLayoutParams();
                pushBtnLP = (FrameLayout.LayoutParams) v.getLayoutParams();
                imgLP = (FrameLayout.LayoutParams) mView.getLayoutParams();
                pushPoint = getPushPoint(pushBtnLP,event);
                //用以修正图片位置的
                lastImgWidth = imgLP.width;
                lastImgHeight = imgLP.height;
                lastImgLeft = imgLP.leftMargin;
                lastImgTop = imgLP.topMargin;
                lastImgAngle = (int) mView.getRotation();

                lastPushBtnLeft = pushBtnLP.leftMargin;
                lastPushBtnTop = pushBtnLP.topMargin;

                lastPushWidthBtnLeft = pushWidthBtnLP.leftMargin;
                lastPushWidthBtnTop = pushWidthBtnLP.topMargin;

                pushWidthImgWidth = pushWidthBtnLP.width;
                pushWidthImgHeight = pushWidthBtnLP.height;

                lastPushHeightBtnLeft = pushHeightBtnLP.leftMargin;
                lastPushHeightBtnTop = pushHeightBtnLP.topMargin;

                pushHeightImgWidth = pushHeightBtnLP.width;
                pushHeightImgHeight = pushHeightBtnLP.height;

                pushImgWidth = pushBtnLP.width;
                pushImgHeight = pushBtnLP.height;

                lastX = event.getRawX();
                lastY = event.getRawY();
                lastComAngle = 0;

                //刷新图片中心点
                refreshImageCenter();
                break;
            case MotionEvent.ACTION_MOVE://移动
                //抖动处理
                float rawX = event.getRawX();//以屏幕的左上角为原点
                float rawY = event.getRawY();

                //抖动
                if(lastX != -1 && Math.abs(rawX-lastX)<5 && Math.abs(rawY-lastY)<5){
                    break;
                }

                this.lastX = rawX;
                this.lastY = rawY;
                Point imageCenter = mViewCenter;
                //获取按下时的中心点到距离
                Point pushPoint1 = pushPoint;
                //获取拖动时的中心点到距离
                Point pushPoint2 = getPushPoint(pushBtnLP,event);

                float originDist = getDistance(imageCenter, pushPoint1);
                float moveDist = getDistance(imageCenter,pushPoint2);
                //求比例
                float scale = moveDist / originDist;
                //修正
                int newWidth = (int) (lastImgWidth * scale);
                int newHeight = (int) (lastImgHeight * scale);

                //修正图片位置
                imgLP.leftMargin = lastImgLeft - (newWidth - lastImgWidth)/2;
                imgLP.topMargin = lastImgTop - (newHeight - lastImgHeight)/2;
                imgLP.width = newWidth;
                imgLP.height = newHeight;
                mView.setLayoutParams(imgLP);

                // 得到两个坐标向量
                float vector1X = pushPoint1.x - imageCenter.x;
                float vector1Y = pushPoint1.y - imageCenter.y;

                float vector2X = pushPoint2.x - imageCenter.x;
                float vector2Y = pushPoint2.y - imageCenter.y;

                // 求两个向量的夹角 cos = a*b / (|a|*|b|)
                double comAngle = Math.acos((vector1X*vector2X + vector1Y*vector2Y) / (originDist * moveDist));
                //弧度转角度 360°=2∏
                double angle = comAngle * 180 / PI;

                // NaN appears when rounded distances push the cosine ratio just outside [-1, 1],
                // near 0 or 180 degrees; the previous move's angle picks whichever of the two it
                // was closer to.
                if (Double.isNaN(angle)) {
                    if (lastComAngle < 90 || lastComAngle > 270) {
                        angle = 0;
                    } else {
                        angle = 180;
                    }
                } else if (vector2Y * vector1X < vector1Y * vector2X) {
                    // 叉积为负，说明是逆时针方向旋转
                    angle = 360 - angle;
                }

                lastComAngle = angle;
                // The drag angle is added to the rotation at press time; the float remainder keeps
                // the result between -360 and 360.
                float rotation = (float) (lastImgAngle + angle) % 360;
                mView.setRotation(rotation);
                //右下角的点
                Point rbPoint = new Point(imgLP.leftMargin + imgLP.width, imgLP.topMargin + imgLP.height);
                imageCenter = mViewCenter;
                // Puts the bottom-right corner through the same rotation about the center taken at
                // ACTION_DOWN. The params hold the unrotated layout box, because setRotation
                // does not change them.
                Point point = getAnglePoint(imageCenter,rbPoint,rotation);

                //修正拖动按钮位置
                pushBtnLP.leftMargin = point.x - pushImgWidth /2;
                pushBtnLP.topMargin = point.y - pushImgHeight /2;

                v.setLayoutParams(pushBtnLP);

                //宽度
                //x左上角原点的
                Point rightMidPoint = new Point(imgLP.leftMargin + imgLP.width, imgLP.topMargin + imgLP.height/2);//等到图片控件XY坐标
                Point point2 = getAnglePoint(imageCenter,rightMidPoint,rotation);

                //修正宽度按钮位置
                pushWidthBtnLP.leftMargin = point2.x - pushWidthImgWidth /2;
                pushWidthBtnLP.topMargin = point2.y - pushWidthImgHeight /2;

                mPushWidthView.setLayoutParams(pushWidthBtnLP);

                //高度
                Point bottomMidPoint = new Point(imgLP.leftMargin + imgLP.width/2, imgLP.topMargin + imgLP.height);//等到图片控件XY坐标
                Point heightPoint = getAnglePoint(imageCenter,bottomMidPoint,rotation);

                //修正高度按钮位置
                pushHeightBtnLP.leftMargin = heightPoint.x - pushHeightImgWidth /2;
                pushHeightBtnLP.topMargin = heightPoint.y - pushHeightImgHeight /2;

                mPushHeightView.setLayoutParams(pushHeightBtnLP);
                break;
        }
        return false;
    }

    /**刷新图片中心点*/
    private void refreshImageCenter(){
        // Uses the view's last laid-out position, not its layout params, so it reflects the most
        // recent layout pass.
        int x = mView.getLeft() + mView.getWidth()/2;
        int y = mView.getTop() + mView.getHeight()/2;
        mViewCenter = new Point(x,y);
    }

    /**
     * 获取点击的点
     * @param lp 按钮
     * @param event 触摸事件
     * @return 点击点在父布局中的坐标
     */
    private Point getPushPoint(FrameLayout.LayoutParams lp, MotionEvent event) {
        // event.getX/getY are relative to the button, so adding the button's margins converts them
        // to the parent's coordinates.
        return new Point(lp.leftMargin+(int)event.getX(),lp.topMargin+(int)event.getY());
    }

    /**
     * 获取点的距离
     * @param p1 点1
     * @param p2 点2
     * @return 两点距离
     */
    private float getDistance(Point p1, Point p2) {
        // Truncates to two decimals: sqrt(2) = 1.41421 becomes 141, then 1.41.
        return (int)(100 * Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y))) / 100f;
    }

    /**
     * 获取旋转指定角度后的点坐标
     *
     * @param imageCenter 图片中心点
     * @param rbPoint 控件右下角的点坐标
     * @param angle  旋转的角度
     * @return 点
     */
    private Point getAnglePoint(Point imageCenter, Point rbPoint, float angle) {
        float dist = getDistance(imageCenter, rbPoint);//两点的距离
        double a = angle * PI / 180;//旋转的角度

        // acos only recovers angles from 0 to π, that is, points level with or below the center on
        // screen; the three points passed in are on the bottom edge or the right-edge midpoint, so
        // they fall in that range.
        double comAngle = Math.acos((rbPoint.x - imageCenter.x )/ dist);

        // Adds the rotation to the point's own angle about the center and projects back out at the
        // same distance.
        double endX = imageCenter.x + dist * Math.cos(comAngle + a);
        double endY = imageCenter.y + dist * Math.sin(comAngle + a);

        return new Point((int) endX, (int) endY);
    }



}
