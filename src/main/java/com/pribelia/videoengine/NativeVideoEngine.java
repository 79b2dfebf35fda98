/*
 * Gives one shared instance whose native methods create and destroy SurfaceView video windows,
 * attach local, remote-user and movie video to them, and control sending, camera source, torch,
 * beauty filter and layout.
 */
package com.pribelia.videoengine;

import android.view.SurfaceView;

public class NativeVideoEngine {

    private static final String TAG = "NativeVideoEngine";
    /**
     * Built eagerly when the class loads, so getInstance never returns null.
     */
    private static final NativeVideoEngine instance = new NativeVideoEngine();

    public static NativeVideoEngine getInstance() {
        return NativeVideoEngine.instance;
    }

    //创建视频窗口句柄
    public native SurfaceView CreateAVideoWindow(int index);

    //销毁视频窗口句柄
    public native void DestroyAVideoWindow(SurfaceView windowHandle);

    //设置目标用户到视频窗口句柄,被监控的用户UDID
    public native int ObserverRemoteTargetVideoV1(String udid, SurfaceView windowHandle);
    public native int ObserverRemoteTargetVideoV2(String udid, SurfaceView windowHandle);

    //本地视频显示窗口设置,1:增加窗口,0:移除窗口
    public native int ObserverLocalVideoWindow(boolean bDisplay, SurfaceView windowHandlePointer);

    //布置电影播放视频渲染窗口 ,1:增加窗口,0:移除窗口
    public native int ObserverMovieVideoWindow(boolean bDisplay, SurfaceView windowHandle);


    //停止发送准备输出视频流
    public native int StopSendVideo();

    //开启发送准备输出视频流
    public native int StartSendVideo();

    //摄像机切换视频源
    public native int SwitchVideoSource(int cameraIndex);

    //开启或关闭美颜过滤
    public native int EnableBeautifyFilter(boolean bOpen);

    //远程观看相关模式
    public native int SwitchRemoteVideoShowStyle(int showStyle);

    //切换用户显示位置
    public native int SwitchUserShowPostionIndex(String shareFileStr);


    //闪光灯设置
    public native int EnableCameraTorch(boolean bOpen);

    //设置窗口渲染模式
    public native int SetWindowRenderMode(int modeIndex, SurfaceView windowHandle);


}
