/*
 * Wraps a shared EcgDspProxy that filters raw ECG samples and turns them into drawable values for
 * EcgView. For live display, start registers a callback that passes each filtered result to an
 * optional EcgCallback and queues it on a view. parseEcgRawDataByInt then feeds samples in, and
 * stop ends the DSP and the view thread. drawReport instead runs a whole recording through the DSP
 * on a worker thread, collects the results in alData, and hands them out across several views on
 * the handler's thread.
 */
package com.meltelio.sdk.ble.keepfit.ecg;

import android.os.Handler;
import android.util.Log;

import com.gaoxin.ndk.EcgInfo;
import com.gaoxin.ndk.ReportData;
import com.gaoxin.proxy.cb.EcgCallBackInterface;
import com.gaoxin.proxy.controller.EcgDspProxy;

import java.util.ArrayList;

public class EcgUtil {

    private String TAG = this.getClass().getSimpleName();

    private EcgDspProxy ecgDspProxy;
    private static EcgUtil ecgUtil;
    /**
     * This is reached through getInstance, which builds one instance and reuses it, so the DSP
     * settings here carry over to later start and drawReport calls.
     */
    private EcgUtil(){
        if(ecgDspProxy==null) {
            ecgDspProxy = EcgDspProxy.getInstance();
            ecgDspProxy.dspInit(1);
            ecgDspProxy.selectFilter(1);
            ecgDspProxy.setFilterBaseCForder(4);
            ecgDspProxy.setFilterBaseCFcuff(15);
        }
    }

    public static EcgUtil getInstance(){
        if(ecgUtil==null){
            ecgUtil=new EcgUtil();
        }
        return ecgUtil;
    }


    public void start(final EcgView ecgView){

        // Height is read when start is called, so the view must already be laid out. A null view
        // leaves the height as it was.
        if(ecgView!=null){
            ecgDspProxy.setWindowHeight(ecgView.getHeight());
        }

        // Each filtered sample goes first to the external callback. It is then converted by
        // getDrawData from its base-filtered value and queued on the view, where EcgView's thread
        // picks it up.
        ecgDspProxy.setEcgCallBack(new EcgCallBackInterface() {
            @Override
            public void receiveEcgInfo(EcgInfo mEcgInfo) {
                if(ecgCallback!=null){
                    ecgCallback.receiveEcgInfo(mEcgInfo);
                }

                double drawValue = ecgDspProxy.getDrawData(mEcgInfo.baseFilterData);

                if(ecgView!=null){
                    ecgView.setData(drawValue);
                }
            }
            @Override
            public void receiveAutoFilterData(double value){}
            @Override
            public void receiveBaseFilterData(double value){}

        });
        ecgDspProxy.startDSP();
        if(ecgView!=null){
            ecgView.startThread();
        }
    }

    public void stop(EcgView ecgView){
        ecgDspProxy.stopDSP();
        if(ecgView!=null) {
            ecgView.stopThread();
        }
    }

    /**
     * Samples are fed one at a time, and results come back through the callback that start or
     * drawReport registered. Call start first for them to reach a live view.
     */
    public void parseEcgRawDataByInt(int[] values){
        for(int value:values){
            ecgDspProxy.parseEcgRawDataByInt(value);
        }
    }

    public ReportData getReportData(){
        return ecgDspProxy.getReportData();
    }

    private EcgCallback ecgCallback=null;
    public void setEcgCallback(EcgCallback ecgCallback){
        this.ecgCallback=ecgCallback;
    }

    /**
     * Handler() binds to the looper of the thread that first called getInstance, so drawReport's
     * final step runs on that thread.
     */
    private Handler handler=new Handler();
    private ArrayList<Double> alData=new ArrayList<Double>();

    /**
     * 画出报告
     */
    public void drawReport(final int[] values,final EcgView[] ecgViews, final EcgGrid ecgGrid){
        if(ecgViews.length==0){
            return;
        }

        // Pixels per sample, so each view holds about length/views samples. The DSP gives one
        // filtered sample per value, so the count is known before the worker thread fills alData.
        float  offset=ecgViews[0].getMeasuredWidth()/(values.length*1.0f/ecgViews.length);
        for(int index=0;index<ecgViews.length;index++){
            final EcgView ecgView=ecgViews[index];
            // A speed of 50 lets each 20 ms frame draw up to 50 samples. For 7680 values on 3
            // views 1000 px wide, the offset above is 1000/2560, about 0.39 px per sample.
            ecgView.speed=50;
            ecgView.offset=offset;
            ecgView.setOnLoadingListener(new EcgView.OnLoadingListener() {
                @Override
                public void onLoading(int position,double value,int size) {
                    // Stops this view's thread once a frame has drained its queue, so the report
                    // stays drawn without further redraws.
                    if(size==0){
                        ecgView.stopThread();
                    }
                }
            });
            ecgView.startThread();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                alData.clear();
                ecgDspProxy.setWindowHeight(ecgViews[0].getMeasuredHeight());

                Log.i(TAG,"setWindowHeight "+ecgViews[0].getMeasuredHeight());

                ecgDspProxy.setEcgCallBack(new EcgCallBackInterface() {
                    @Override
                    public void receiveEcgInfo(EcgInfo mEcgInfo) {
                        if(ecgCallback!=null){
                            ecgCallback.receiveEcgInfo(mEcgInfo);
                        }

                        double drawValue = ecgDspProxy.getDrawData(mEcgInfo.baseFilterData);
                        alData.add(drawValue);
                    }

                    @Override
                    public void receiveAutoFilterData(double value){}
                    @Override
                    public void receiveBaseFilterData(double value){}
                });
                ecgDspProxy.startDSP();

                for(int value:values){
                    ecgDspProxy.parseEcgRawDataByInt(value);
                }

                // alData is read only after this pause and stopDSP. Results the callback delivers
                // within two seconds of the last sample are therefore included.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ecgDspProxy.stopDSP();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The seconds per view assume 256 samples per second. 7680 values on 3
                        // views give 10 s, and a 1000 px width gives a rate of 100 px/s, which
                        // makes a 4 px grid cell.
                        float second=values.length/256f/ecgViews.length;
                        float rate= ecgViews[0].getMeasuredWidth()/second;
                        ecgGrid.setRate(rate);
                        Log.i(TAG,"size "+alData.size());
                        // 将数据平均分配到各个视图
                        int total=0;
                        int index=0;
                        // With 7681 results on 3 views, views 0 and 1 get 2560 each and the last
                        // gets 2561.
                        for(int i=0;i<alData.size();i++){
                            ecgViews[index].setData(alData.get(i));
                            total+=1;
                            // Moves to the next view after size/length samples. The last view
                            // keeps any leftover samples, so the index stays in bounds.
                            if(total>=(alData.size()/ecgViews.length)&&index<ecgViews.length-1) {
                                total=0;
                                index+=1;
                            }
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Ecg数据回调
     */
    public interface EcgCallback{
        void receiveEcgInfo(EcgInfo mEcgInfo);
    }

    static {
        // Loading happens in the static initialiser, so the first use of EcgUtil fails if the
        // native library cannot be found.
        System.loadLibrary("hello");
    }



}
