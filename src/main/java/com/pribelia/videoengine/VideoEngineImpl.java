/*
 * Wraps a WebRTC-based video client behind a process-wide singleton that shares one EglBase
 * context between the peer connection factory and every render view it creates. Init creates that
 * EGL context and the factory once, using the context stored by setContext. release tears both
 * down so that Init can build them again. Render views come from CreateRenderView as
 * SurfaceViewRenderer instances, and each method that takes a SurfaceView casts it back to that
 * type before handing it to the client. Beauty-filter state is kept as a current and a pending
 * type with parameter arrays, and setFilter updates it.
 */
package com.pribelia.videoengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.SurfaceView;

import com.beauty.filter.FilterManager;
import com.pribelia.utils.LogUtil;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class VideoEngineImpl implements RTChatVideoClient.RTChatVideoEvents{
	private final static String TAG = "VideoEngineImpl";
	private RTChatVideoClient rtchatvideoclient = null;
	private Context mContext;
	/**
	 * Shared EGL context; while it is non-null the engine counts as initialized, so Init skips
	 * setup, and while it is null CreateRenderView refuses to build views.
	 */
	private EglBase rootEglBase =null;
	private boolean isInitial = false;

	/**
	 * Returns 1 once the factory exists and 0 below API 18; that early return leaves the filter
	 * fields untouched.
	 */
	public int Init() {
		int result = 0;
		// The do-while(false) lets the already-initialized case break out and still reach the
		// filter reset below, so a second Init returns 1 without building a second factory.
		do{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				LogUtil.e(TAG, "Current sdk version is " + Build.VERSION.SDK_INT + ", the minimum support version is 18.");
				return 0;
			}
			if (rootEglBase != null){
				result = 1;
				break;
			}

			rootEglBase = EglBase.create();
			rtchatvideoclient = RTChatVideoClient.getInstance();
			// The factory gets the EGL context shared by all render views and this object as its
			// event receiver; mContext is whatever setContext stored, so setContext belongs before
			// Init.
			rtchatvideoclient.createPeerConnectionFactory(mContext,false,this,rootEglBase.getEglBaseContext());
			result = 1;
		}while(false);

		// 美颜滤镜
		mCurrentFilterType = mNewFilterType = FilterManager.FilterType.Normal;
		// Both parameter arrays are cleared so that the next setFilter fills fresh defaults for
		// its type.
		mNewFilterParams = null;
		mCurrentFilterParams = null;
		return  result;
	}
	public  void setContext(Context context){
		mContext = context;
	}

	// 屏幕共享
	private static Activity activity;
	/**
	 * Request code for the screen-capture consent screen; the host activity receives the result
	 * and passes it on through onActivityResult below.
	 */
	private final static int CAPTURE_PERMISSION_REQUEST_CODE = 1001;
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public boolean startScreenCapture(Activity context){
		// The annotation does not stop calls on older devices, so this runtime check returns false
		// there without launching anything.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		activity = context;
		MediaProjectionManager mediaProjectionManager =
				(MediaProjectionManager) activity.getSystemService(
						Context.MEDIA_PROJECTION_SERVICE);
		// This only launches the system consent screen; the result returns to the activity and
		// reaches the client through onActivityResult.
		activity.startActivityForResult(
				mediaProjectionManager.createScreenCaptureIntent(), CAPTURE_PERMISSION_REQUEST_CODE);
		return true;
	}

	/**
	 * 传递屏幕共享回调
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void onActivityResult(int requestCode,int resultCode,Intent data,SurfaceView localView){
		// Ignored before Init; localView must come from CreateRenderView, because it is cast to
		// SurfaceViewRenderer.
		if (rtchatvideoclient != null) {
			rtchatvideoclient.onActivityResult(requestCode, resultCode, data,(SurfaceViewRenderer) localView);
		}
	}
	/**
	 * Returns null until both setContext and Init have run.
	 */
	public SurfaceView CreateRenderView(int mode){

		if( mContext==null || rootEglBase==null){
			return  null;
		}
		SurfaceViewRenderer surfaceViewRenderer = new SurfaceViewRenderer(mContext);
		surfaceViewRenderer.init(rootEglBase.getEglBaseContext(), null);
		// Mode 0 or 1 picks the ScalingType constant at that ordinal; any other value, such as 2
		// or -1, falls back to SCALE_ASPECT_FIT.
		if ( mode>=0 && mode< 2){
			surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.values()[mode]);
		}else {
			surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
		}
		return  surfaceViewRenderer;
	}

	/**
	 * Forwards the flag to the client, then switches the filter to BeautyFaceHigh or Normal;
	 * before Init nothing changes, the filter fields included.
	 */
	public void enableBeautify(boolean enabled){
		if(rtchatvideoclient!=null) {
			rtchatvideoclient.enableBeautify(enabled);
			if (enabled){
				setFilter(FilterManager.FilterType.BeautyFaceHigh);
			}else{
				setFilter(FilterManager.FilterType.Normal);
			}
		}
	}

	/**
	 * Eagerly created singleton; all state lives in this instance except the static screen-capture
	 * activity.
	 */
	private final static VideoEngineImpl instance = new VideoEngineImpl();
	public static VideoEngineImpl getInstance(){
		return instance;
	}

	public  void DestroyRenderView(SurfaceView view){
			if( view!=null){
				// The cast holds only for views made by CreateRenderView; release frees the
				// renderer's resources.
				SurfaceViewRenderer surfaceViewRenderer = (SurfaceViewRenderer) view;
				surfaceViewRenderer.release();
			}
	}

	/**
	 * Releases the EGL context, then closes the client, and nulls both, so every forwarding method
	 * becomes a no-op and Init can rebuild them.
	 */
	public  void   release(){
		if(rootEglBase!=null){
			rootEglBase.release();
			rootEglBase = null;
		}
		if(rtchatvideoclient != null) {
			rtchatvideoclient.close();
			rtchatvideoclient = null;
		}
	}

	public void switchCamera(boolean isFront){
		if(rtchatvideoclient!=null) {
			rtchatvideoclient.switchCamera(isFront);
		}
	}

	/**
	 * 设置闪光灯
	 */
	public void enableTorch(boolean enabled){
		if(rtchatvideoclient!=null){
			rtchatvideoclient.enableTorch(enabled);
		}
	}


	/***
	 *  切换接受某个人的视频
	 * @param userName 接受人的用户名，为空则不接受
	 */
	public void SwitchSomeOneView(String userName){
		if( rtchatvideoclient!=null){
			// An empty name is turned into null and behaves like passing null.
			if( userName!=null && !userName.isEmpty()) {
				rtchatvideoclient.setSomeOneView(userName);
			}else{
				rtchatvideoclient.setSomeOneView(null);
			}
		}
	}
	/***
	 *  开始视频观察
	 * @param remoteView 对方的视频显示控件
	 * @return true/fasle
	 */
	public boolean startObserverRemoteVideo2(SurfaceView remoteView,String uid){

		// Stays false when there is no client; otherwise it carries whatever the client reports.
		boolean ret = false;
		do {
			if( rtchatvideoclient!=null){
				ret  = rtchatvideoclient.startReceiveRemoteVideo2((SurfaceViewRenderer) remoteView,uid);
			}
		}while (false);
		return  ret;
	}
	public boolean startObserverRemoteVideo(SurfaceView remoteView,String uid){

		boolean ret = false;
		do {
			if( rtchatvideoclient!=null){
				ret  = rtchatvideoclient.startReceiveRemoteVideo((SurfaceViewRenderer) remoteView,uid);
			}
		}while (false);
		return  ret;
	}

	public  boolean startObserverMovieVideo(boolean enable,SurfaceView view){
		boolean ret = false;
		do {
			if( rtchatvideoclient!=null){
				ret  = rtchatvideoclient.enableMovieVideo(enable,(SurfaceViewRenderer) view);
			}
		}while (false);
		return  ret;
	}
	/**
	 *  开始发送视频
	 */
	public  void startSendVideo(){
		do {
			if( rtchatvideoclient!=null){
				rtchatvideoclient.startSendLocalVideo();
			}
		}while (false);
	}

	public  void stopSendLocalVideo(){
		do {
			if( rtchatvideoclient!=null){
				rtchatvideoclient.stopSendLocalVideo();
			}
		}while (false);
	}
	/***
	 *  观察本地视频
	 * @param isChecked 是否观察
	 * @param localRender 本地视频显示控件
	 */
	public void observerLocalVideo(boolean isChecked, SurfaceView localRender){
		do {
			if( rtchatvideoclient!=null){
				rtchatvideoclient.enableLocalView(isChecked,(SurfaceViewRenderer) localRender);
			}
		}while (false);
	}

	/**
	 * mode is used directly as a ScalingType ordinal; true only means that a client existed and
	 * was called.
	 */
	public boolean setVideoRenderMode(int mode, SurfaceView localRender){
		boolean ret = false;
		do {
			if( rtchatvideoclient!=null){
				rtchatvideoclient.setVideoRenderMode(RendererCommon.ScalingType.values()[mode],(SurfaceViewRenderer) localRender);
				ret = true;
			}
		}while (false);
		return  ret;
	}

	/**
	 * Current and pending filter state; setFilter writes only the pending pair, and the pending
	 * params end up as the same array object as the current ones.
	 */
	public FilterManager.FilterType mCurrentFilterType ;
	public FilterManager.FilterType mNewFilterType ;
	public float[] mCurrentFilterParams ;
	public float[] mNewFilterParams ;


	/**
	 * Passing a float[] to the varargs hands over that array itself, so mNewFilterParams refers to
	 * the caller's array.
	 */
	private void changeFilter(FilterManager.FilterType filterType, float... filterParams){
		mNewFilterType=filterType;
		mNewFilterParams=filterParams;
	}


	/**
	 * Defaults are filled only when no parameters exist yet, so the first beauty type chosen after
	 * Init decides them: BeautyFace and then BeautyFaceHigh keeps {6, 3} rather than {1, 3}.
	 */
	public  void  setFilter(FilterManager.FilterType type){
		switch (type) {
			// Normal, and any type not listed, sets Normal and keeps the current parameters, which
			// may be null.
			default:
				//无滤镜
				changeFilter(FilterManager.FilterType.Normal, mCurrentFilterParams);
				break;
			case BeautyFace:
				//美颜
				// 1. 磨皮参数；2. 白皮参数
				if (mCurrentFilterParams == null) {
					mCurrentFilterParams = new float[2];
					mCurrentFilterParams[0] = 6;
					mCurrentFilterParams[1] = 3;
				}
				changeFilter(FilterManager.FilterType.BeautyFace, mCurrentFilterParams);
				break;
			case BeautyFaceHigh:
				//美颜
				// 1. 磨皮参数；2. 白皮参数
				if (mCurrentFilterParams == null) {
					mCurrentFilterParams = new float[2];
					mCurrentFilterParams[0] = 1;
					mCurrentFilterParams[1] = 3;
				}
				changeFilter(FilterManager.FilterType.BeautyFaceHigh, mCurrentFilterParams);
				break;
			case BilateralBlur:
				//双边模糊
				// 1. 磨皮参数；2. 白皮参数
				if (mCurrentFilterParams == null) {
					mCurrentFilterParams = new float[2];
					mCurrentFilterParams[0] = 6;
					mCurrentFilterParams[1] = 3;
				}
				changeFilter(FilterManager.FilterType.BilateralBlur, mCurrentFilterParams);
				break;
		}
	}

	@Override
	public void onConnectionError(String description) {
	}

	@Override
	public void onConnectionClosed() {
		// Cleared here and set by onInitSuccess.
		isInitial = false;
	}

	@Override
	public void onInitSuccess() {
		isInitial = true;
	}
}
