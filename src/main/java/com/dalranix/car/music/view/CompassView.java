/*
 * Draws a compass dial whose ring of labels, ticks and needle turns against the vehicle heading,
 * while the red marker at the top stays fixed. setHeading turns a heading into a target angle and
 * starts updateRotationSmooth only when no rotation is already running. updateRotationSmooth then
 * reposts itself every 30 ms, moving currentDegree part of the way toward targetDegree and
 * invalidating each time. onDraw first draws the fixed ring and marker, then rotates the canvas by
 * currentDegree and draws the moving parts.
 */
package com.dalranix.car.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * 罗盘视图：固定车头基准三角 + 旋转刻度环 + 北南指南针
 */
public class CompassView extends View {

    /**
     * Paints are built once in init and reused every frame; dialPaint serves both the ring and the
     * ticks, so onDraw resets its width and colour before each use.
     */
    private Paint dialPaint;
    private Paint headerIndicatorPaint;
    private Paint northTextPaint;
    private Paint cardinalTextPaint;
    private Paint northNeedleLightPaint;
    private Paint northNeedleDarkPaint;
    private Paint southNeedleLightPaint;
    private Paint southNeedleDarkPaint;
    private Paint pivotPaint;
    private Paint pivotCenterPaint;

    /**
     * Paths are reset and rebuilt on each draw rather than allocated inside onDraw.
     */
    private final Path northLightPath = new Path();
    private final Path northDarkPath = new Path();
    private final Path southLightPath = new Path();
    private final Path southDarkPath = new Path();
    private final Path headerIndicatorPath = new Path();

    /**
     * currentDegree is the angle actually drawn and targetDegree is where it is easing toward;
     * isRotating stays true while a posted update is pending, so a second loop is never started.
     */
    private float currentDegree = 0f;
    private float targetDegree = 0f;
    private boolean isRotating = false;

    public CompassView(Context context) {
        super(context);
        init();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this, so the paints exist before the first onDraw; text sizes are
     * left to onDraw because they depend on dp2px.
     */
    private void init() {
        dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dialPaint.setStyle(Paint.Style.STROKE);
        dialPaint.setColor(0x35FFFFFF);

        headerIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerIndicatorPaint.setStyle(Paint.Style.FILL);
        headerIndicatorPaint.setColor(0xFFFF453A);

        northTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        northTextPaint.setTextAlign(Paint.Align.CENTER);
        northTextPaint.setColor(0xFFFF453A);
        northTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        northTextPaint.setFakeBoldText(true);

        cardinalTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cardinalTextPaint.setTextAlign(Paint.Align.CENTER);
        cardinalTextPaint.setColor(0xB3FFFFFF);
        cardinalTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        cardinalTextPaint.setFakeBoldText(true);

        northNeedleLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        northNeedleLightPaint.setStyle(Paint.Style.FILL);
        northNeedleLightPaint.setColor(0xFFFF453A);

        northNeedleDarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        northNeedleDarkPaint.setStyle(Paint.Style.FILL);
        northNeedleDarkPaint.setColor(0xFFC62828);

        southNeedleLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        southNeedleLightPaint.setStyle(Paint.Style.FILL);
        southNeedleLightPaint.setColor(0xB3FFFFFF);

        southNeedleDarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        southNeedleDarkPaint.setStyle(Paint.Style.FILL);
        southNeedleDarkPaint.setColor(0x55FFFFFF);

        pivotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pivotPaint.setStyle(Paint.Style.FILL);
        pivotPaint.setColor(0xFFDDDDDD);

        pivotCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pivotCenterPaint.setStyle(Paint.Style.FILL);
        pivotCenterPaint.setColor(0xFF1E1E1E);
    }

    private float dp2px(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Headings outside 0..360 are folded in, e.g. heading 90 gives 270, heading -90 gives
     * (360+90)%360 = 90, heading 0 gives 0.
     */
    public void setHeading(float headingDegree) {
        // 将航向反转为罗盘盘面的旋转角度
        targetDegree = (360f - headingDegree % 360f) % 360f;

        // While a loop is running it reads targetDegree on its next tick, so updating the field is
        // enough.
        if (!isRotating) {
            updateRotationSmooth();
        }

    }

    /**
     * diff is wrapped into -180..180 so the dial takes the short way round, e.g. current 350,
     * target 10: -340 becomes +20 rather than a 340-degree swing.
     */
    private void updateRotationSmooth() {
        float diff = (targetDegree - currentDegree) % 360f;
        if (diff > 180f) {
            diff -= 360f;
        }
        if (diff < -180f) {
            diff += 360f;
        }

        // Below half a degree the angle snaps to the target and the loop ends, since each 35% step
        // would otherwise never quite reach it.
        if (Math.abs(diff) < 0.5f) {
            currentDegree = targetDegree;
            isRotating = false;
            invalidate();
            return;
        }

        isRotating = true;
        // Each tick covers 35% of the remaining gap, e.g. a gap of 20 moves 7, leaving 13; the
        // result is normalised back to 0..360, e.g. 1 minus 3.5 becomes 357.5.
        currentDegree += diff * 0.35f;
        currentDegree = (currentDegree + 360f) % 360f;
        invalidate();

        postDelayed(this::updateRotationSmooth, 30);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        // Skips drawing before layout has given the view a size.
        if (w <= 0 || h <= 0) {
            return;
        }

        float cx = w / 2f;
        float cy = h / 2f;
        // The 7dp margin leaves room for the marker triangle, which rises 6dp above the ring.
        float radius = Math.min(cx, cy) - dp2px(7f);
        if (radius <= 0f) {
            return;
        }

        // 先画固定刻度环（不参与罗盘旋转）
        dialPaint.setStrokeWidth(dp2px(1.2f));
        // The colour is set again because the tick pass later changes it on the same paint.
        dialPaint.setColor(0x35FFFFFF);

        canvas.drawCircle(cx, cy, radius, dialPaint);

        // 顶部车头基准：固定红色小三角
        headerIndicatorPath.reset();
        float markerTopY = cy - radius - dp2px(6f);
        // The tip sits 1dp inside the ring and the 7dp-wide base sits 6dp above it; it is drawn
        // before the rotation so it stays fixed.
        headerIndicatorPath.moveTo(cx, cy - radius + dp2px(1f));
        headerIndicatorPath.lineTo(cx - dp2px(3.5f), markerTopY);
        headerIndicatorPath.lineTo(cx + dp2px(3.5f), markerTopY);
        headerIndicatorPath.close();
        canvas.drawPath(headerIndicatorPath, headerIndicatorPaint);

        // 再画跟随罗盘朝向的内部元素
        canvas.save();
        // Everything up to the matching restore turns with the dial around the centre.
        canvas.rotate(currentDegree, cx, cy);

        float textSize = dp2px(12.5f);
        northTextPaint.setTextSize(textSize);
        cardinalTextPaint.setTextSize(textSize);
        Paint.FontMetrics fm = northTextPaint.getFontMetrics();

        float textCenterDist = radius - dp2px(9.5f);
        String[] directions = {"北", "东", "南", "西"};
        for (int i = 0; i < 4; i++) {
            canvas.save();
            canvas.rotate(i * 90f, cx, cy);
            float targetY = cy - textCenterDist;
            // ascent is negative, so subtracting half of ascent plus descent centres the glyph on
            // targetY; the north paint's metrics serve all labels since both paints share size and
            // typeface.
            float baseline = targetY - (fm.ascent + fm.descent) / 2f;
            Paint paint = (i == 0) ? northTextPaint : cardinalTextPaint;
            canvas.drawText(directions[i], cx, baseline, paint);
            canvas.restore();
        }

        // 30 度更细的刻度，跳过 90 度上的刻度
        dialPaint.setStrokeWidth(dp2px(1f));
        dialPaint.setColor(0x25FFFFFF);
        float tickLen = dp2px(3.5f);
        // Multiples of 3 (0, 90, 180, 270 degrees) are skipped where the labels sit, leaving 8
        // ticks.
        for (int i = 0; i < 12; i++) {
            if (i % 3 == 0) {
                continue;
            }
            canvas.save();
            canvas.rotate(i * 30f, cx, cy);
            canvas.drawLine(cx, cy - radius, cx, cy - radius + tickLen, dialPaint);
            canvas.restore();
        }

        // 北南指南针
        float needleLen = radius - dp2px(19f);
        float needleHalfWidth = dp2px(4.5f);

        northLightPath.reset();
        northLightPath.moveTo(cx, cy - needleLen);
        northLightPath.lineTo(cx - needleHalfWidth, cy);
        northLightPath.lineTo(cx, cy);
        northLightPath.close();
        canvas.drawPath(northLightPath, northNeedleLightPaint);

        northDarkPath.reset();
        northDarkPath.moveTo(cx, cy - needleLen);
        northDarkPath.lineTo(cx, cy);
        northDarkPath.lineTo(cx + needleHalfWidth, cy);
        northDarkPath.close();
        canvas.drawPath(northDarkPath, northNeedleDarkPaint);

        southLightPath.reset();
        southLightPath.moveTo(cx, cy + needleLen);
        southLightPath.lineTo(cx - needleHalfWidth, cy);
        southLightPath.lineTo(cx, cy);
        southLightPath.close();
        canvas.drawPath(southLightPath, southNeedleLightPaint);

        southDarkPath.reset();
        southDarkPath.moveTo(cx, cy + needleLen);
        southDarkPath.lineTo(cx, cy);
        southDarkPath.lineTo(cx + needleHalfWidth, cy);
        southDarkPath.close();
        canvas.drawPath(southDarkPath, southNeedleDarkPaint);

        float pivotRadius = dp2px(4f);
        // The pivot is drawn after the needles so it covers where they meet.
        canvas.drawCircle(cx, cy, pivotRadius, pivotPaint);
        canvas.drawCircle(cx, cy, pivotRadius * 0.45f, pivotCenterPaint);

        // Pairs with the save before the dial rotation so later drawing is not rotated.
        canvas.restore();
    }
}
