/*
 * Draws dotted horizontal ruling lines across the view, like lined paper. Line spacing is given in
 * dp and converted with the screen density; the Path is rebuilt on every layout and whenever the
 * spacing changes, and onDraw only strokes it.
 */
package vn.renvovio.withlove;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class RNDiaryBackground extends View {

    private int mColor;
    private float mLineHeight;

    private Paint mPaint;
    private Path mPath;
    private float mDensity;

    public RNDiaryBackground(Context context) {
        super(context);
        initView(context);
    }

    public RNDiaryBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RNDiaryBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RNDiaryBackground(Context context,
                             AttributeSet attrs,
                             int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        // Pixels per dp: densityDpi over the 160 baseline, e.g. 2.0 at 320 dpi.
        mDensity = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        // A dash pattern of 1dp on and 4dp off, with a 1dp stroke, gives dots spaced 5dp apart.
        mPaint.setPathEffect(new DashPathEffect(new float[] { mDensity, 4.0f * mDensity }, 0));
        mPaint.setStrokeWidth(mDensity);
    }

    // Builds dotted horizontal lines spaced lineHeight (in dp) apart.
    private void initPath(int width, int height) {
        mPath = new Path();
        if (mLineHeight > 0) {
            // Starts at 1 so no line sits on the top edge, and stops short of the bottom; e.g.
            // height 300px, density 2, lineHeight 30 gives 5, so lines at y = 60, 120, 180, 240.
            for (int i = 1; i < height / mLineHeight / mDensity; i++) {
                mPath.moveTo(0, i * mLineHeight * mDensity);
                mPath.lineTo(width, i * mLineHeight * mDensity);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        initPath(right - left, bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null until the first layout or setLineHeight call.
        if (mPath != null) {
            canvas.drawPath(mPath, mPaint);
        }
    }

    public void setColor(int color) {
        mColor = color;
        mPaint.setColor(mColor);
    }

    public void setLineHeight(float height) {
        mLineHeight = height;
        // Before the first layout width and height are 0, so the path stays empty until onLayout
        // rebuilds it.
        initPath(getWidth(), getHeight());
    }
}
