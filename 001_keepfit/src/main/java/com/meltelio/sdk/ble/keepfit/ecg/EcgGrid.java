/*
 * Draws an ECG-style background grid of vertical and horizontal lines sized from a
 * pixels-per-second rate. Colours come from theme attributes at construction. setRate changes the
 * rate and asks for a redraw. onDraw rebuilds the whole grid each time from the current width,
 * height, rate and offsetBS.
 */
package com.meltelio.sdk.ble.keepfit.ecg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.meltelio.sdk.ble.keepfit.aidl.R;

public class EcgGrid extends View {
    private String TAG = this.getClass().getSimpleName();

    private int mSmallGridColor = Color.parseColor("#ffccdd");
    private int mMiddleGridColor = Color.parseColor("#d4616e");
    private int mLargeGridColor = Color.parseColor("#990000");

    public Paint mPaint;

    public EcgGrid(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        // The theme colours replace the field defaults above.
        TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs,R.styleable.EcgGrid,0,0);
        mSmallGridColor = typeArray.getColor(R.styleable.EcgGrid_grid_color_small, 0XFFF5F5F5);
        mMiddleGridColor = typeArray.getColor(R.styleable.EcgGrid_grid_color_middle, 0XFFE9E9E9);
        mLargeGridColor =typeArray.getColor(R.styleable.EcgGrid_grid_color_large, 0XFFE9E9E9);
        typeArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRect(canvas);
    }

    /**
     * This is the trace speed in pixels per second, and EcgUtil.drawReport sets it from the report
     * view's width.
     */
    public float SAMPLINGRATE_256=256f;

    public void setRate(float rate){
        SAMPLINGRATE_256=rate;
        // postInvalidate is used rather than invalidate, so setRate may be called off the UI
        // thread.
        postInvalidate();
    }


    public int offsetBS=1;

    public int DEFAULT_RECT=25;

    private void drawRect(Canvas canvas) {

        // The cell size works out to rate/(DEFAULT_RECT*offsetBS) pixels whatever the width. At
        // 256 with offsetBS 1, a 1000 px view gets 97.66 columns of 10.24 px, so one cell spans
        // 1/25 second.
        float columns = this.getWidth()/(SAMPLINGRATE_256/offsetBS)*DEFAULT_RECT;

        float cellSize = this.getWidth() /columns;
        float rows = this.getHeight() / cellSize;

        // This uses <=, so a line is also drawn at the right edge. A zero rate makes columns
        // infinite and this loop never ends.
        for (int i = 0; i <= columns; i++) {
            // 画分格 小
            mPaint.setColor(mSmallGridColor);
            mPaint.setStrokeWidth(1f);
            canvas.drawLine(cellSize * i, 0,
                    cellSize * i, this.getHeight(), mPaint);

            // Every fifth vertical line is redrawn thicker in the middle colour. Every 25th line,
            // one second at the default settings, is drawn in the large colour.
            if (i % 5 == 0) {
                // 画大格
                mPaint.setColor(mMiddleGridColor);
                mPaint.setStrokeWidth(1.5f);
                if (i %25 == 0) {
                    mPaint.setColor(mLargeGridColor);
                }
                canvas.drawLine(cellSize * i, 0,
                        cellSize * i, this.getHeight(), mPaint);

            }
        }

        for (int i = 0; i <= rows; i++) {
            // 画分格 小
            mPaint.setColor(mSmallGridColor);
            mPaint.setStrokeWidth(1f);

            canvas.drawLine(0, cellSize * i, this.getWidth(),
                    cellSize * i, mPaint);

            // Horizontal lines only get the middle colour, on every fifth row; the large colour is
            // not used here.
            if (i % 5 == 0) {
                // 画大格

                mPaint.setColor(mMiddleGridColor);
                mPaint.setStrokeWidth(1.5f);
                canvas.drawLine(0, cellSize * i, this.getWidth(),
                        cellSize * i, mPaint);
            }

        }

    }


}
