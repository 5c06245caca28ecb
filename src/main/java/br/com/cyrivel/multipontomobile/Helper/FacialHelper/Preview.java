/*
 * Shows the live camera feed on a SurfaceView and hands every preview frame to a
 * ProcessImageAndDrawResults companion, which draws on top of it. The surface callbacks run the
 * camera's lifecycle. surfaceCreated opens the last front-facing camera, or the default camera if
 * there is none, and attaches the frame callback. surfaceChanged sets the display orientation
 * once, picks a preview size and scene mode, and starts the preview. surfaceDestroyed stops and
 * releases the camera. Boolean flags shared by these callbacks stop the camera from being opened
 * twice and keep the orientation from being recomputed until the surface is destroyed.
 */
package br.com.cyrivel.multipontomobile.Helper.FacialHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import br.com.cyrivel.multipontomobile.Activities.CadastrarFaceActivity;
import br.com.cyrivel.multipontomobile.Activities.HomeActivity;
import br.com.cyrivel.multipontomobile.MyApplication;

import java.util.List;
import java.util.Objects;

public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Companion that receives the copied frames and the computed screen rotation; the preview code
	 * dereferences it without a null check in surfaceChanged and setCameraDisplayOrientation.
	 */
	ProcessImageAndDrawResults mDraw;
	Context mContext;
	/**
	 * Must be a HomeActivity or a CadastrarFaceActivity, because surfaceChanged casts it to one of
	 * those two to read its preferences.
	 */
	Activity mActivity;

    MyApplication app = MyApplication.getInstance();

    // Front camera is used for face detection when available
    int cameraId = 0;

	private final SurfaceHolder mHolder;
	public Camera mCamera;
	/**
	 * Reset to false on teardown but not set to true anywhere in this class.
	 */
	boolean mIsPreviewStarted = false;
	/**
	 * Set at the start of surfaceCreated and cleared on teardown or when the open fails, so a
	 * second surfaceCreated before surfaceDestroyed does not open the camera again.
	 */
	boolean mIsCameraOpen = false;
	/**
	 * Set first in surfaceDestroyed so that frames still arriving during teardown are ignored by
	 * the preview callback.
	 */
	public boolean mFinished;
    /**
     * True once the display orientation has been applied for the current camera session; cleared
     * on teardown so a reopened camera is oriented again.
     */
    boolean mIsCameraDisplayOrientation = false;


	public Preview(Activity activity, Context context, ProcessImageAndDrawResults draw) {
		super(context);
        Log.d("minha", "[Preview] > constructor");

        mActivity = activity;
        mContext = context;
		mDraw = draw;
		
		// Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
	}
	
	// camera NV21 format
	private Camera.PreviewCallback cbPreview() {
		// The frame callback runs on every preview frame and does nothing once mFinished is set or
		// when there is no companion.
		return (data, camera) -> {
            if(mDraw!=null && !mFinished)
            {
                // The buffers are allocated only once, on the first frame while mYUVData is null.
                // For a 640x480 preview the RGB buffer is 3*640*480 = 921600 bytes, and the YUV
                // buffer matches the frame length (460800 for NV21).
                if (mDraw.mYUVData == null) {
                    // Initialize the draw-on-top companion
                    Camera.Parameters params = camera.getParameters();
                    mDraw.mImageWidth = params.getPreviewSize().width;
                    mDraw.mImageHeight = params.getPreviewSize().height;
                    mDraw.mRGBData = new byte[3 * mDraw.mImageWidth * mDraw.mImageHeight];
                    mDraw.mYUVData = new byte[data.length];
                }

                // Pass YUV data to draw-on-top companion
                System.arraycopy(data, 0, mDraw.mYUVData, 0, data.length);

                // invalidate asks the companion view to redraw, so the processing and drawing
                // happen in its draw pass using the copied frame.
                mDraw.invalidate();
            }
		};
	}

	// The Surface has been created, acquire the camera and tell it where to draw.
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

        // Guards against a repeated create without a destroy in between, which would otherwise try
        // to open a camera this view already holds.
        if(mIsCameraOpen) {
            Log.d("minha", "surfaceCreated :: mIsCameraOpen!"); return;
        }
        mIsCameraOpen = true;
        mFinished = false;

        // Get front camID:
        Camera.CameraInfo info = new Camera.CameraInfo();
        boolean found = false;
        // The loop has no break, so if there are several front cameras the one with the highest
        // index wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {        // set face camera to default when open
                cameraId = i;
                found = true;
            }
        }

        // With no front camera the no-argument open is used, which returns null on devices without
        // a back-facing camera; the null check below covers that case. A camera held by another
        // app or otherwise unavailable makes open throw: the flag is cleared so the next
        // surfaceCreated tries again.
        try {
            mCamera = found ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException ex) {
            Log.d("minha", "surfaceCreated :: "+ex.getMessage());
            mIsCameraOpen = false;
            return;
        }

        if (mCamera == null) {
            return;
        }
        // If attaching the surface or the callback throws, the user sees a dialog whose Ok button
        // kills the process, and the camera and flags are reset meanwhile.
        try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(cbPreview());
		} catch (Exception ex) {
            new AlertDialog.Builder(mContext).setMessage("Falha ao tentar usar a câmera!").setPositiveButton("Ok", (dialog, which) -> {
                android.os.Process.killProcess(android.os.Process.myPid());
            }).show();

			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;
			}
            mIsCameraOpen = false;
            mIsPreviewStarted = false;
            mIsCameraDisplayOrientation = false;
        }
	}

	// Surface will be destroyed when we return, so stop the preview.
	// Because the CameraDevice object is not a shared resource, it's very
	// important to release it when the activity is paused.
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        // The order matters: stop the preview and detach the callback before release, so no frame
        // reaches the callback after the camera is freed.
        try {
            mFinished = true;
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }
        catch (Exception ex)
        {
            Log.d("minha", "surfaceDestroyed :: "+ex.getMessage());
        }
        // These flags are reset outside the try, so the next surfaceCreated can reopen the camera
        // even if the release threw.
        mIsCameraOpen=false;
        mIsPreviewStarted = false;
        mIsCameraDisplayOrientation = false;
	}

	// Now that the size is known, set up the camera parameters and begin
	// the preview.
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
            // If there is no camera (the open failed or was released) or no surface, nothing is
            // configured and the preview is not started.
            if(mCamera==null || mHolder.getSurface() == null)
            {
                return;
            }

            Camera.Parameters params = mCamera.getParameters();

            // Orientation is applied only on the first surfaceChanged of a camera session; later
            // size changes skip straight to size selection.
            if(mIsCameraDisplayOrientation)
            {
                Log.d("minha", "[Preview] > surfaceChanged :: mIsCameraDisplayOrientation!");
            }else{

                // Configure display orientation
                // Make sure our preview isn't rotated
                SharedPreferences sp = (mActivity instanceof HomeActivity) ? ((HomeActivity)mActivity).sp : ((CadastrarFaceActivity) mActivity).sp;

                setCameraDisplayOrientation(cameraId, sp);

                mIsCameraDisplayOrientation = true;

            }

            List<Camera.Size> psize = params.getSupportedPreviewSizes();
            int bestWidth = 0, bestHeight = 0;
            // The chosen size minimises the squared distance from (1200, 1200). Starting from
            // (0,0), that distance is 2880000. For example, 1280x720 scores 80²+480² = 236800 and
            // beats 1920x1080 at 720²+120² = 532800. On a tie the earlier size is kept.
            int idealProportion = 1200;

            // Pick the preview size closest to idealProportion x idealProportion
            for ( Camera.Size size : psize ) {

                int valDist1 = ( bestWidth - idealProportion ) * ( bestWidth - idealProportion ) + ( bestHeight - idealProportion ) * ( bestHeight - idealProportion );
                int valDist2 = ( size.width - idealProportion ) * ( size.width - idealProportion ) + ( size.height - idealProportion ) * ( size.height - idealProportion );

                if ( valDist1 > valDist2) {

                    bestWidth = size.width;
                    bestHeight = size.height;
                }
            }

            // Camera Settings
            int maxValue = bestWidth * bestHeight;

            // Parameter errors are logged and swallowed, so the preview below still starts with
            // whatever parameters the camera already had.
            try {
                if(maxValue > 0)
                {
                    params.setPreviewSize(bestWidth, bestHeight);
                }

                // rotationScreenInt was filled in by setCameraDisplayOrientation on the first
                // pass; 0 means natural rotation, and every other rotation gets landscape scene
                // mode. A scene or focus mode the camera does not list is left out, because
                // setParameters would reject every parameter, the preview size included.
                List<String> sceneModes = params.getSupportedSceneModes(), focusModes = params.getSupportedFocusModes();
                if(mDraw.rotationScreenInt==0)
                {
                    if(sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_PORTRAIT)) params.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
                }
                else{
                    if(sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_LANDSCAPE)) params.setSceneMode(Camera.Parameters.SCENE_MODE_LANDSCAPE);
                }
                if(focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

                mCamera.setParameters(params);
            }
            catch (Exception ex){ Log.d("minha", "[Preview] > surfaceChanged > setParameters :: "+ex.getMessage()); }

            try {
                mCamera.startPreview();

                Camera.Size s = mCamera.getParameters().getPreviewSize();
                // The ratio passed is height/width of the preview in the first branch and
                // width/height in the second. For 1280x720 these are 0.5625 and about 1.778.
                if(mActivity instanceof CadastrarFaceActivity || mDraw.rotationScreenInt==0 || !app.isTablet(mContext))
                {
                    makeResizeForCameraAspect(1 / (s.width * 1.0f / s.height));
                }
                else{
                    makeResizeForCameraAspect(1 / (s.height * 1.0f / s.width));
                }

            } catch (Exception ex) {
                Log.d("minha", "[Preview] > surfaceChanged > startPreview :: " + ex.getMessage());
            }
        }
        catch (Exception ex)
        {
            Log.d("minha", "surfaceChanged :: "+ex.getMessage());
        }
    }

    /**
     * Resizes this view so that it matches the camera's aspect ratio. It reads the current size
     * and layout params on a new thread, then applies them on the UI thread. Either the width is
     * kept and the height is derived, or the reverse. For example, with a width of 1080 and a
     * ratio of 0.5625 the height becomes 1920.
     */
    public void makeResizeForCameraAspect(final float ratio) {

        new Thread(() -> {

            ViewGroup.LayoutParams params = getLayoutParams();

            // In natural rotation or on a tablet, the width is fixed and the height follows from
            // it; otherwise the height is fixed and the width follows.
            if(mDraw.rotationScreenInt==0 || app.isTablet(mContext))
            {
                int newSize = getWidth();
                int newSizeHeight = (int)(newSize / ratio);

                // The HomeActivity's face/QR layout gets a new maximum height only when the
                // computed height differs from the current layout height.
                if(newSizeHeight != params.height) // Set new size
                {
                    params.height = newSizeHeight;
                    params.width = newSize;

                    mActivity.runOnUiThread(() -> {
                        if (mActivity instanceof HomeActivity) {
                            ((HomeActivity) mActivity).mLayoutFaceQrCode.setMaxHeight(newSizeHeight);
                        }
                    });
                }
            }
            else{
                int newSizeHeight = getHeight();
                int newSize = (int)(newSizeHeight / ratio);

                // Same comparison as above but on the width, for the fixed-height case.
                if(newSize != params.width) // Set new size
                {
                    params.width = newSize;
                    params.height = newSizeHeight;

                    mActivity.runOnUiThread(() -> {
                        if (mActivity instanceof HomeActivity) {
                            ((HomeActivity) mActivity).mLayoutFaceQrCode.setMaxWidth(newSize);
                        }
                    });
                }
            }

            // setLayoutParams runs every time, even when no size changed, and it is posted to the
            // UI thread because view layout may only be changed there.
            mActivity.runOnUiThread(() -> {

                setLayoutParams(params);

                invalidate();
            });

        }).start();
    }


    /**
     * Works out the screen rotation, stores it in the companion, and sets the camera's display
     * orientation. The configured values in objRotationConfig take precedence, and 99 in either
     * field means "not configured", so the code falls back to the real display rotation. The sp
     * parameter is not read here.
     */
    public void setCameraDisplayOrientation(int cameraId, SharedPreferences sp) {


        int screen_rotation_int, screen_rotation_degrees;

        if(mDraw.objRotationConfig!=null && mDraw.objRotationConfig.getScreen_rotation_int()!= 99)
        {
            screen_rotation_int = mDraw.objRotationConfig.getScreen_rotation_int();
        }
        else {

            // On Android R and later the rotation comes from the Context's display; requireNonNull
            // throws if there is none, and that exception is caught by surfaceChanged's outer
            // handler.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                screen_rotation_int = Objects.requireNonNull((mContext.getDisplay())).getRotation();
            }
            else{
                screen_rotation_int = ((WindowManager) mContext
                        .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                        .getRotation();
            }

        }

        if(mDraw.objRotationConfig!=null && mDraw.objRotationConfig.getScreen_rotation_degrees()!= 99)
        {
            screen_rotation_degrees = mDraw.objRotationConfig.getScreen_rotation_degrees();
        }
        else {
            // Maps the Surface rotation constants to degrees; any unknown value, including a
            // configured rotation outside 0 to 3, becomes 0.
            switch (screen_rotation_int) {
                case Surface.ROTATION_0:
                    screen_rotation_degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    screen_rotation_degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    screen_rotation_degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    screen_rotation_degrees = 270;
                    break;
                default:
                    screen_rotation_degrees = 0;
            }
        }

        // These values are stored in the companion before the orientation is applied;
        // surfaceChanged and makeResizeForCameraAspect later read rotationScreenInt to choose the
        // scene mode and the resize direction.
        mDraw.rotationScreenInt = screen_rotation_int;
        mDraw.rotationScreenDegrees = screen_rotation_degrees;

        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);


        // When the screen is at ROTATION_90 and the sensor is mounted at 90, the orientation is
        // forced to 0 and the formula is skipped.
        if (screen_rotation_int == Surface.ROTATION_90 && info.orientation == 90) {
            mCamera.setDisplayOrientation(0);
        }
        else {
            // For example, with a front sensor at 270 and a screen at 0 degrees: (270+0)%360 = 270,
            // and (360-270)%360 = 90, so the preview is rotated by 90. A back camera is not
            // mirrored: a sensor at 90 and a screen at 0 give (90-0+360)%360 = 90.
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + screen_rotation_degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else
                result = (info.orientation - screen_rotation_degrees + 360) % 360;

            // These two overrides only come into play when configured degrees disagree with the
            // rotation index. For example, ROTATION_270 with 90 configured degrees and a 270
            // sensor gives (270+90)%360 = 0, which is then replaced with 180.
            if (screen_rotation_int == Surface.ROTATION_270 && info.orientation == 270 && result == 0) {
                mCamera.setDisplayOrientation(180);
            } else if (screen_rotation_int == Surface.ROTATION_90 && info.orientation == 270 && result == 180) {
                mCamera.setDisplayOrientation(0);
            } else
                mCamera.setDisplayOrientation(result);
        }
    }
	

}
