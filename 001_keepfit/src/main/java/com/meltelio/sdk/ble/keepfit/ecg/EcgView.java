/*
 * Plots a scrolling ECG trace: samples queued by setData are drawn left to right, and on reaching
 * the right edge they overwrite the oldest points from the left, with a scan line marking the
 * newest one. A background thread started by startThread posts a redraw about every 20 ms while
 * the queue has data. Each onDraw moves up to speed samples from the queue into alPath and redraws
 * the whole path. stopThread ends the loop, and OnLoadingListener reports each sample as it is
 * taken.
 */
package com.meltelio.sdk.ble.keepfit.ecg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.meltelio.sdk.ble.keepfit.aidl.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class EcgView extends View implements Runnable{
    private String TAG = this.getClass().getSimpleName();

    private Paint mLinePaint;
    private Paint mScanPaint;

    private volatile boolean isDrawing;
    private int current = 0;

    public Deque<Double> ECGdatadeque = new ArrayDeque<Double>();
    private Context context;
    public EcgView(Context context) {
        super(context);
        this.context=context;
        init(null);
    }

    public EcgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init(attrs);
    }

    public void startThread(){
        Log.i(TAG,"startThread "+isDrawing);
        // The flag check keeps a second call from starting another thread while one is running. A
        // fresh start resets the write position and drops queued and drawn samples.
        if(isDrawing==false){
            isDrawing=true;
            current=0;
            ECGdatadeque.clear();
            alPath.clear();
            new Thread(this).start();
        }

    }
    public void stopThread(){
        Log.i(TAG,"stopThread "+isDrawing);
        // This only clears the volatile flag, and the loop exits after its current sleep.
        isDrawing=false;
    }

    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 1.5 dp at density 3 is 4.5,
        // and adding 0.5 gives 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    private void init(AttributeSet attrs) {
        setKeepScreenOn(true);
        mLinePaint= new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStyle(Paint.Style.STROKE);

        TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs,R.styleable.EcgView,0,0);
        mLinePaint.setColor(typeArray.getColor(R.styleable.EcgView_line_color, 0XFFF38340));
        mLinePaint.setStrokeWidth(typeArray.getDimension(R.styleable.EcgView_line_width, dp2px(context, 1.5f)));

        mScanPaint= new Paint();
        mScanPaint.setAntiAlias(true);
        mScanPaint.setStyle(Paint.Style.STROKE);
        mScanPaint.setColor(typeArray.getColor(R.styleable.EcgView_line_color_scan, 0XFF51DCA9));
        mScanPaint.setStrokeWidth(dp2px(context, 0.5f));
        typeArray.recycle();

    }

    @Override
    public void run() {
        while (isDrawing) {
            long start = System.currentTimeMillis();
            if (!ECGdatadeque.isEmpty()){
                postInvalidate();
            }
            long end = System.currentTimeMillis();
            int diffTime = (int) (end - start);

            try {
                if (diffTime < 20) {
                    // 通过线程的休眠降低了心电信号显示时的速度
                    Thread.sleep(20 - diffTime);

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    public float offset = 1f;
    public int speed = 5;
    public String name="";
    private ArrayList<Float> alPath=new ArrayList<Float>();

    public OnLoadingListener onLoadingListener;
    @Override
    protected void onDraw(final Canvas canvas) {

        int size=speed;
        if(ECGdatadeque.size()<size){
            size=ECGdatadeque.size();
        }

        for (int i=0; i < size; i += 1) {

            double ecg=ECGdatadeque.poll();
            float data=(float)ecg;

            // alPath works as a ring. Once current has wrapped to 0, existing entries are
            // overwritten in place rather than appended, so its length stays at the widest point
            // reached.
            if(alPath.size()>(current+i)){
                alPath.set((current + i),data);
            }else {
                alPath.add(data);
            }

            if(onLoadingListener!=null){
                // The size passed is how many samples remain queued after this one, so 0 means the
                // queue is now empty.
                onLoadingListener.onLoading((current + i),data,ECGdatadeque.size());
            }
        }

        current+=size;

        Path path=new Path();
        for(int i=0;i<alPath.size();i++){
            float value= alPath.get(i);

            // Starting a new subpath at current keeps the newest sample from being joined to the
            // oldest remaining point just after it.
            if(i==0||i==current){
                path.moveTo(i *offset,value);
            }else{
                path.lineTo( i * offset, value);
            }
        }

        canvas.drawPath(path, mLinePaint);
        // The scan line is drawn at the newest sample, current * offset pixels from the left.
        canvas.drawLine(current * offset, 0, current * offset, getHeight(), mScanPaint);

        //有到尾部则清零画笔
        if (current >= (getWidth()/offset)) {
            // The wrap point is width/offset samples. A 1000 px view at offset 0.39 wraps after
            // about 2560 samples, so the next frame writes from index 0.
            current = 0;
        }

    }

    public void setData(double ecgdata){
        ECGdatadeque.add(ecgdata);
    }

    public void setOnLoadingListener(OnLoadingListener onLoadingListener) {
        this.onLoadingListener = onLoadingListener;
    }

    public interface OnLoadingListener{
        void onLoading(int current,double value,int size);
    }

}
