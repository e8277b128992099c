/*
 * Opens camera 0 into static fields on MainActivity, configures its orientation, preview size and
 * format, flash, focus and metering areas, then sizes this surface to the preview's aspect ratio.
 * The constructor must fill MainActivity.Cparams before surfaceChanged, which reads its preview
 * size and format to allocate one frame buffer, then starts the preview, face detection and a
 * delayed no-frames check. Each frame may be saved as a JPEG and recorded in parallel lists, while
 * the face listener keeps MainActivity.faceDetected current and retracts face flags from recent
 * frames. surfaceDestroyed stops the preview and detaches the frame callbacks.
 */
package com.bribeza.peepholecamera;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// all the surface events are invoked on the foreground thread, main ui thread
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Only the (Context, AttributeSet) constructor registers the surface callback and opens the
     * camera; this one and the three-argument one just build the view.
     */
    public CameraView(Context context) {
	super(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {        
	super(context, attrs, defStyle);        
    }
        
    public CameraView(Context context, AttributeSet attrs) {        
	super(context, attrs);
	// handler on the main thread for the dialogs below
	Handler handler = new Handler(context.getMainLooper());

	// receive the surface events
	getHolder().addCallback(this);

	// the preview is sized from the display width, starting with a square
	int width = getContext().getResources().getDisplayMetrics().widthPixels;
	// The square is temporary; once the camera is configured, the size is replaced with one
	// matching the preview's aspect ratio.
	int height = width;
	getHolder().setFixedSize(width, height);

	MainActivity.logFpw.println("CameraView: Device width: " + Integer.toString(width));

	// open camera only if it is available
	if (MainActivity.myCamera == null) {
	    // isCameraInUse opens and releases camera 0 as a probe, so a busy camera or a refused
	    // permission is logged here instead of making Camera.open throw.
	    if (MainActivity.hasCamera) {
		// check before use
		if (!isCameraInUse())
		    MainActivity.myCamera = Camera.open(0);
		else {
		    MainActivity.logFpw.println("ERROR CameraView: Camera is in use and busy. Unable to open it. Or Camera permission not given by user");
		}
	    } else {
		MainActivity.logFpw.println("CameraView: Device does NOT have camera");                
	    }
	}

	if (MainActivity.myCamera != null) {
	    // if we get hooked again, ensure everything is reset
	    MainActivity.myCamera.cancelAutoFocus();
	    // Stopping the preview and clearing both flags puts a reused camera in a known state
	    // before its parameters are replaced.
	    MainActivity.myCamera.stopPreview();
	    MainActivity.previewStarted = false;
	    MainActivity.PreviewCallBackWorking = false;
	    Camera.CameraInfo cinfo = new Camera.CameraInfo();
	    Camera.getCameraInfo(0, cinfo);
	    WindowManager windowManager = (WindowManager) MainActivity.AppContext.getSystemService(Context.WINDOW_SERVICE);

	    // Display rotation turned into degrees, e.g. ROTATION_90 gives 90, used by both
	    // orientation formulas below.
	    int rotation = windowManager.getDefaultDisplay().getRotation();
	    int degrees = 0;
	    switch (rotation) {
	    case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
	    }
	    // display orientation of the preview
	    int result;
	    // Worked: a front camera with orientation 270 at rotation 0 gives (270+0)%360 = 270, then
	    // (360-270)%360 = 90; a back camera with orientation 90 at rotation 90 gives
	    // (90-90+360)%360 = 0. Adding 360 keeps the back-camera value non-negative before the
	    // modulo.
	    if (cinfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		result = (cinfo.orientation + degrees) % 360;
		result = (360 - result) % 360;  // compensate the mirror
	    } else {  // back-facing
		result = (cinfo.orientation - degrees + 360) % 360;
	    }

	    MainActivity.myCamera.setDisplayOrientation(result);
	    MainActivity.cameraRotation = result;
	    MainActivity.logFpw.println("CameraView: Camera rotation set to: " + Integer.toString(result));

	    // Cparams is edited through the rest of the constructor and takes effect only when passed
	    // to setParameters below; CFactoryParams is a second, separately fetched copy left
	    // untouched.
	    MainActivity.Cparams = MainActivity.myCamera.getParameters();
	    // created just for constant comparison
	    MainActivity.CFactoryParams = MainActivity.myCamera.getParameters();
	    MainActivity.Camera_ParmState = MainActivity.Camera_ParmStateType.DEFAULT ;

	    // fix rotation for the final photo
	    if (cinfo.facing ==  Camera.CameraInfo.CAMERA_FACING_FRONT) {
		// The picture rotation adds the display rotation for the front camera without mirror
		// compensation, e.g. orientation 270 at rotation 90 gives (270+360+90)%360 = 0.
		// setRotation affects pictures taken through the camera, not the preview frames saved by
		// the callback.
		result = (cinfo.orientation + 360 + degrees ) % 360;
	    } else {
		result = (cinfo.orientation + 360 - degrees) % 360;
	    }
	    MainActivity.Cparams.setRotation(result);

	    // let us get the optimal size for the preview display
	    List<Camera.Size> mSupportedPreviewSizes = MainActivity.Cparams.getSupportedPreviewSizes();
	    // Returns the first supported size when none fits the width window.
	    Camera.Size optimalPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width);

	    MainActivity.logFpw.println("CameraView: Optimal Preview Size is: " + 
					optimalPreviewSize.width + " x " + optimalPreviewSize.height);
	    MainActivity.Cparams.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);

	    // devices without a flash report no flash modes at all
	    List<String> flashModes = MainActivity.Cparams.getSupportedFlashModes();
	    if(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
		MainActivity.Cparams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	    else
		MainActivity.logFpw.println("CameraView: FLASH Mode OFF is not supported");

	    // NV21 is preferred and YUY2 is the fallback; these are the two formats YuvImage accepts,
	    // and the frame callback relies on YuvImage to write JPEGs.
	    if (MainActivity.Cparams.getSupportedPreviewFormats().contains(ImageFormat.NV21))
		MainActivity.Cparams.setPreviewFormat(ImageFormat.NV21);
	    else
		if (MainActivity.Cparams.getSupportedPreviewFormats().contains(ImageFormat.YUY2))
		    MainActivity.Cparams.setPreviewFormat(ImageFormat.YUY2);
		else {
		    MainActivity.logFpw.println("FATAL CameraView: Compatible camera format is not supported");
		    
		    // Throw a message on the UI later
		    MainActivity.alt_bld_1 = new AlertDialog.Builder(MainActivity.TCam_RL.getContext(), R.style.AppTheme);
		    MainActivity.alt_bld_1.setCancelable(false); // This blocks the 'BACK' button
		    MainActivity.alt_bld_1.setTitle("Camera Format Error");
		    MainActivity.alt_bld_1.setMessage("Phone does not support required camera format. This app can NOT run properly");
		    MainActivity.alt_bld_1.setPositiveButton("EXIT",
							     new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int which) {
								     // close and exit
								     MainActivity.Destroy = true;
								     // Sets MainActivity.Destroy before dismissing; the CONTINUE
								     // button only dismisses.
								     dialog.dismiss();
								     return;
								 }
							     });
		    MainActivity.alt_bld_1.setNegativeButton("CONTINUE",
							     new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int which) {
								     // Close the dialog box and do nothing
								     dialog.dismiss();
								 }
							     });
		    // Shown later on the main looper, after the constructor returns; the runnable reads
		    // MainActivity.alt_bld_1 when it runs, so it shows whichever builder was stored there
		    // last.
		    handler.post(new Runnable() {
			    @Override
			    public void run() {
				MainActivity.alt_bld_1.create();
				MainActivity.alt_bld_Interface = MainActivity.alt_bld_1.show();
			    }
			});
		}

	    // Areas use the camera's -1000..1000 coordinate space: a centered 400x400 box weighted
	    // 1000 and, only when both limits exceed one, a centered 800x800 box weighted 500.
	    int mfa = MainActivity.Cparams.getMaxNumFocusAreas();
	    int mma = MainActivity.Cparams.getMaxNumMeteringAreas();
	    if (mfa > 0) {
		List<Camera.Area> focusList = new ArrayList<Camera.Area>(); 
		Camera.Area focusArea = new Camera.Area(new Rect(-200, -200, 200, 200), 1000);
		focusList.add(focusArea);

		if ((mfa > 1) && (mma > 1)) {
		    Camera.Area focusArea1 = new Camera.Area(new Rect(-400, -400, 400, 400), 500);
		    focusList.add(focusArea1);
		}
		MainActivity.Cparams.setFocusAreas(focusList);

		// Metering reuses the focus list, so it gets the second area only under the same
		// both-limits condition.
		if (mma > 0) {
		    MainActivity.Cparams.setMeteringAreas(focusList);
		}
	    }
	    // Without autofocus the reported mode is kept and a cancelable notice is posted the same
	    // way as the format error.
	    if(MainActivity.Cparams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
		MainActivity.Cparams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	    else {
		MainActivity.logFpw.println("CameraView: Auto Focus is not supported");
		// Throw a message on the UI later
		MainActivity.alt_bld_1 = new AlertDialog.Builder(MainActivity.TCam_RL.getContext(), R.style.AppTheme);
		MainActivity.alt_bld_1.setTitle("Camera AutoFocus");
		MainActivity.alt_bld_1.setMessage("Phone does not support AutoFocus. App will still work");
		MainActivity.alt_bld_1.setPositiveButton("EXIT",
							 new DialogInterface.OnClickListener() {
							     public void onClick(DialogInterface dialog, int which) {
								 // Close the dialog box and do nothing
								 dialog.dismiss();
								 return;
							     }
							 });
		handler.post(new Runnable() {
			@Override
			public void run() {
			    MainActivity.alt_bld_1.create();
			    MainActivity.alt_bld_Interface = MainActivity.alt_bld_1.show();
			}
		    });
	    }
	    // save the params after all the tweaks
	    MainActivity.myCamera.setParameters(MainActivity.Cparams);

	    // Preview area, based on the Optimal size
	    float aspRatio = (float)optimalPreviewSize.width/(float)optimalPreviewSize.height;

	    if (aspRatio >= 1.f) {
		// We've landscape
		height = (int)(width * aspRatio);
		getHolder().setFixedSize(width, height);
	    } else {
		// We've portrait
		aspRatio = (float)optimalPreviewSize.height/(float)optimalPreviewSize.width;
		height = (int)(width * aspRatio);
		getHolder().setFixedSize(width, height);
	    }
	}
    	MainActivity.logFpw.flush();    
    }

    // returns true when the camera can not be opened
    public boolean isCameraInUse() {        
	// A RuntimeException from Camera.open counts as in use, which also covers a refused camera
	// permission; a successful probe is released at once so the caller can open the camera again.
	Camera c = null;        
        try {            
	    c = Camera.open(0);
	    if (c == null) {
		return false;
	    }
        } catch (RuntimeException e) {
            return true;  // Camera is in use. Can't open
        }
        c.release();
        return false;    
    }
    
    /**
     * One frame's worth of bytes, allocated in surfaceChanged and handed back to the camera after
     * each frame, so at most one frame is in flight.
     */
    byte[] mBuffer=null;
    Camera.PreviewCallback mpreviewCallback = new Camera.PreviewCallback() {
	    @Override
	    public void onPreviewFrame(byte[] data, Camera camera) {
		// Read by the delayed check in surfaceChanged to tell whether frames arrive at all.
		MainActivity.PreviewCallBackWorking = true;
		// Saving needs permissions, a pending save request and free storage.
		if (MainActivity.HaveNeededPermissions == true && MainActivity.savePhoto == true &&
		    MainActivity.StorageLow == false) {
		    // do not take the picture while the phone is moving
		    if (MainActivity.accel1 < 1.5 && MainActivity.accel2 < 1.5 && MainActivity.accel3 < 1.5 &&
			MainActivity.accel4 < 1.5 && MainActivity.accel5 < 1.5) {
			// Cleared before writing so one request saves one frame; a failed write leaves it
			// cleared as well.
			MainActivity.savePhoto = false;
			String fname ;

			Calendar now = Calendar.getInstance();
			Date syst_date = now.getTime();
			SimpleDateFormat dateFormat;
			String formattedDate;
			// Month abbreviation, day and time to the second, with Locale.US so the month name
			// does not follow the device language.
			dateFormat = new SimpleDateFormat("MMM-dd HH:mm:ss", Locale.US);
			formattedDate = dateFormat.format(syst_date);

			int previewImageIndex = 0;

			// next index after the last saved frame, wrapping at 9999
			if (MainActivity.previewImageIndex.size() == 0) {
			    previewImageIndex = 0;} else {
			    // Example: last stored index 41 gives previewFrame42.jpg; after 9998 the next
			    // value 9999 wraps to 0, so indexes stay within 0..9998 and a wrapped name reuses
			    // an earlier file, which FileOutputStream truncates.
			    previewImageIndex = MainActivity.previewImageIndex.get(MainActivity.previewImageIndex.size()-1) + 1;
			    if (previewImageIndex >= 9999)
				previewImageIndex = 0;
			}
			fname = "previewFrame"  + Integer.toString(previewImageIndex) + ".jpg";

			try{
			    // use the latest parameters here and get the height and width
			    Camera.Parameters parameters = camera.getParameters();
			    Camera.Size size = parameters.getPreviewSize();

			    // Null strides let YuvImage derive them from the width and format.
			    YuvImage image = new YuvImage(data, parameters.getPreviewFormat(), size.width, size.height, null);

			    File reg_photo = new File(MainActivity.BasePath, fname);
			    // createNewFile returns false for an existing file; the stream below opens it
			    // either way.
			    reg_photo.createNewFile();
			    FileOutputStream filecon = new FileOutputStream(reg_photo);

			    // Whole frame at JPEG quality 90.
			    image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()),
						 90, filecon);
			    filecon.flush(); filecon.close(); filecon = null; image = null; 
			    // The five lists grow together only after a successful write, so a shared position
			    // describes one saved frame; previewImageIndex is appended last and drives the
			    // next file name.
			    MainActivity.previewImageTime.add(formattedDate);
			    MainActivity.previewImageTimeMills.add(now.getTimeInMillis());

			    MainActivity.previewImageFace.add(MainActivity.faceDetected);
			    MainActivity.previewImagePlacement.add(MainActivity.Device_Placement);
			    MainActivity.previewImageIndex.add(previewImageIndex);

			    // capturedFaces counts saved frames flagged with a face since the face appeared;
			    // the face listener reads and resets it.
			    if (MainActivity.faceDetected == true) {
				MainActivity.capturedFaces ++;
			    }
			}catch(FileNotFoundException e)
			    {e.printStackTrace(MainActivity.logFpw);
				// On failure nothing is appended, so the lists stay aligned.
				MainActivity.logFpw.flush();
			    }catch(IOException e1)
			    {e1.printStackTrace(MainActivity.logFpw);
				MainActivity.logFpw.flush();
			    }
		    }
		}
		// hand the buffer back to the camera for the next frame
		MainActivity.myCamera.addCallbackBuffer(mBuffer);
	    }
    };

    /**
     * Tracks whether any face is in view; when faces disappear it corrects flags already stored
     * for recent frames, and while faces are present it stamps the time and may keep the screen
     * on.
     */
    Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {
	    @Override
	    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
		if (faces.length == 0 ) {
		    if (MainActivity.faceDetected == true) {
			// the face just went away: drop the face flag from the last frames
			MainActivity.faceDetected = false;
			int s = MainActivity.previewImageFace.size();
			// Retraction depends on capturedFaces: above 4 clears the last two frames (or the only
			// one), exactly 4 or exactly 1 clears the last frame, and 0, 2 or 3 clear none. With 6
			// saved and s = 6, positions 5 and 4 become false.
			if  (MainActivity.capturedFaces > 4) {
			    if (s >= 2) {
				MainActivity.previewImageFace.set(s-1, false);
				MainActivity.previewImageFace.set(s-2, false);
			    } else {
				if (s != 0) {
				    MainActivity.previewImageFace.set(0, false);
				}
			    }
			} else 
			    if  (MainActivity.capturedFaces == 4) {
				if (s >= 1) {
				    MainActivity.previewImageFace.set(s-1, false);
				}
			    } else
				if  (MainActivity.capturedFaces == 1) {
				    if (s >= 1) {
					MainActivity.previewImageFace.set(s-1, false);
				    }
				}
			// Reset so the next appearance counts from zero.
			MainActivity.capturedFaces = 0;
		    } else {
			// Face is NOT there
			MainActivity.faceDetected = false;
		    }
		} else {
		    // Face is there
		    MainActivity.faceDetected = true;

		    Calendar now = Calendar.getInstance();
		    // LastFaceUnique holds the time of the latest callback that saw a face.
		    MainActivity.LastFaceUnique = now.getTimeInMillis();

		    // Posted to the main looper because it touches views, the keyguard and the wake lock.
		    Handler handler = new Handler(getContext().getMainLooper());
		    handler.post(new Runnable() {
			    public void run() {
				MainActivity.batteryTemp = MainActivity.myBatInfoReceiver.get_temp();
				MainActivity.logFpw.println("Thread3; deviceTemp, battTemp: " + Float.toString(MainActivity.deviceTemp) + ", " +  Integer.toString(MainActivity.batteryTemp));

				// keep the screen on only in activity mode, on the camera tab and while not too hot
				if(MainActivity.ScreenONState == MainActivity.ScreenON_Type.ACTIVITY &&
				   MainActivity.deviceTemp <= 45f && MainActivity.batteryTemp <= 45 &&
				   MainActivity.tabLayout.getSelectedTabPosition() == 2) {
				    // Reached only in ACTIVITY screen mode, with both temperatures at or below 45
				    // and tab position 2 selected; every such face callback acquires the wake lock
				    // again.
				    MainActivity.TCam_RL.setKeepScreenOn(true);
				    MainActivity.kl.disableKeyguard();
				    MainActivity.wl.acquire();
				    MainActivity.logFpw.println("2.SelectedTab position: " + Integer.toString(MainActivity.tabLayout.getSelectedTabPosition()));
				    MainActivity.logFpw.flush();
				}
			    }
			});
		}
	    }
	};

    /**
     * All camera setup waits for surfaceChanged, which is called at least once after creation with
     * the surface size.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
    }

    /**
     * Counts pixels per brightness level 0..255 from weighted red, green and blue, ignoring alpha;
     * e.g. pure green 255 gives (int)(0.7152*255) = 182 and pure red gives 54. Pixels are read one
     * getPixel call at a time, column by column.
     */
    static int[] photoHistogram(Bitmap bitmap) {
	// brightness histogram of the bitmap
	int[] result= new int[256];
	for (int i = 0; i < result.length; i++) result[i] = 0;
	int pixel, B, G, R, Y;

	for (int x = 0; x < bitmap.getWidth(); x++) {
	    for (int y = 0; y < bitmap.getHeight(); y++) {
		pixel = bitmap.getPixel(x, y);
		// ARGB packing: red sits in bits 16..23, green in 8..15, blue in 0..7.
		R = (pixel >> (2*8)) & 255;
		G = (pixel >> (1*8)) & 255;
		B = (pixel & 255);

		// luminance
		Y = (int) (0.2126 * R + 0.7152 * G + 0.0722 * B);
		result[Y]++;
	    }
	}
	return result;
    }
    
    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {    
	MainActivity.logFpw.println("CameraView; surfaceChanged: Size is: " + Integer.toString(width) + " x " + Integer.toString(height));
	MainActivity.logFpw.flush();

	if (MainActivity.myCamera != null) {
	    // buffer for one preview frame
	    Camera.Size ps = MainActivity.Cparams.getPreviewSize();
	    // One frame in bytes: a 1280x720 NV21 preview at 12 bits per pixel needs 1280*720*12/8 =
	    // 1,382,400 bytes, and YUY2 uses 16 bits. Size and format come from Cparams, so the
	    // constructor must have set them.
	    int Buffsize = ps.width * ps.height * ImageFormat.getBitsPerPixel(MainActivity.Cparams.getPreviewFormat()) / 8;
	    mBuffer = new byte[Buffsize];
	    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    // reset the camera before hooking it to the surface
	    MainActivity.myCamera.cancelAutoFocus();
	    // Stopped first so a size change rehooks the camera cleanly; flags are cleared so the
	    // checks below start over.
	    MainActivity.myCamera.stopPreview();
	    MainActivity.previewStarted = false;
	    MainActivity.PreviewCallBackWorking = false;
	    MainActivity.myCamera.setParameters(MainActivity.Cparams);

	    // When disableThisCam is set, only the overlay views are sized and raised and no preview
	    // starts.
	    if (MainActivity.disableThisCam == false) {
		MainActivity.PreviewCallBackWorking = false;
		try {
		    // An IOException here skips everything after it, including the callbacks, delayed
		    // checks and autofocus; it is only logged.
		    MainActivity.myCamera.setPreviewDisplay(holder);
		    MainActivity.myCamera.startPreview();
		    MainActivity.myCamera.setParameters(MainActivity.Cparams);
		    // With the buffered callback, frames are delivered only into queued buffers, so the
		    // single buffer queued here gates delivery until the callback returns it.
		    MainActivity.myCamera.setPreviewCallbackWithBuffer(mpreviewCallback);
		    MainActivity.myCamera.addCallbackBuffer(mBuffer);
		    Camera.Parameters parameters = MainActivity.myCamera.getParameters();
		    // Face detection starts only when the camera reports it can detect at least one face.
		    if (parameters.getMaxNumDetectedFaces() > 0) {
			MainActivity.logFpw.println("Camera supports face detction");
			MainActivity.myCamera.setFaceDetectionListener(faceDetectionListener);
			MainActivity.myCamera.startFaceDetection();
		    } else {
			MainActivity.logFpw.println("Camera does NOT supports face detction");
		    }
		    MainActivity.logFpw.flush();

		    Handler handler = new Handler(getContext().getMainLooper());
		    // Timeline: previewStarted becomes true 1 s after start; 6 s later (7 s in) a
		    // non-cancelable error dialog appears if no frame has arrived and tab position 2 is
		    // selected.
		    handler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
				MainActivity.previewStarted = true;

				// warn if no preview frame arrived a while after the start
				Handler handler = new Handler(getContext().getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
					    if (MainActivity.PreviewCallBackWorking == false &&
						MainActivity.tabLayout.getSelectedTabPosition() == 2) {
						MainActivity.alt_bld_1 = new AlertDialog.Builder(MainActivity.TCam_RL.getContext(), R.style.AppTheme);
						MainActivity.alt_bld_1.setCancelable(false); // This blocks the 'BACK' button
						MainActivity.alt_bld_1.setTitle("Camera Error");

						MainActivity.alt_bld_1.setMessage("Phone does not support required camera feature. This app can NOT run properly");
						MainActivity.alt_bld_1.setPositiveButton("EXIT",
											 new DialogInterface.OnClickListener() {
											     public void onClick(DialogInterface dialog, int which) {
												 // close and exit
												 MainActivity.Destroy = true;
												 dialog.dismiss();
												 return;
											     }
											 });
						MainActivity.alt_bld_1.setNegativeButton("CONTINUE",
											 new DialogInterface.OnClickListener() {
											     public void onClick(DialogInterface dialog, int which) {
												 // Close the dialog box and do nothing
												 dialog.dismiss();
											     }
											 });
						MainActivity.alt_bld_1.create();
						MainActivity.alt_bld_Interface = MainActivity.alt_bld_1.show();
					    }
					}
				    }, 6000);
				}
			    }, 1000);

			 // size the overlay views and bring them to the front
			 handler.post(new Runnable() {
			    @Override
			    public void run() {
				// Runs after this callback returns, once the image view is laid out; ZoomRect
				// becomes its central half, e.g. 1080x1440 gives left 270, top 360, right 810,
				// bottom 1080.
				int w = MainActivity.TCam_IV1.getWidth();
				int h = MainActivity.TCam_IV1.getHeight();
		    		MainActivity.TCam_TV1_O.setHeight(h);

				MainActivity.ZoomRect.left   = w/4;
				MainActivity.ZoomRect.top    = h/4;
				MainActivity.ZoomRect.right  = w*3/4;
				MainActivity.ZoomRect.bottom = h*3/4;

				SurfaceHolder th = MainActivity.TCam_RectView.getHolder();
				th.setFixedSize(w, h);
				// Transparent so the camera preview shows through the overlay surface.
				th.setFormat(PixelFormat.TRANSPARENT);
				th.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				MainActivity.TCam_RectView.bringToFront();
				MainActivity.TCam_RCV.bringToFront();
				MainActivity.TCam_Buy.bringToFront();
				MainActivity.TCam_RCV.invalidate();
			   } 
			 });
			// Autofocus starts right away, before the posted runnables run.
			MainActivity.myCamera.autoFocus(MainActivity.mautoFocusCallback); 
		    } catch (IOException e) {
			e.printStackTrace(MainActivity.logFpw);
			MainActivity.logFpw.flush();
		    }   
		}
	    } else {
		    // Same height copy and raising as the posted runnable, done at once and without the
		    // zoom rectangle or overlay surface setup.
		    final int h = MainActivity.TCam_IV1.getHeight();
		    MainActivity.TCam_TV1_O.setHeight(h);

		    MainActivity.TCam_RectView.bringToFront();
		    MainActivity.TCam_RCV.bringToFront();
		    MainActivity.TCam_Buy.bringToFront();
	    }
	}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
	MainActivity.logFpw.println("CameraView; surfaceDestroyed");
	MainActivity.logFpw.flush();

	// Both callback setters are cleared so neither delivery mode stays registered, and the flags
	// are reset so a later surfaceChanged starts from scratch.
	if (MainActivity.myCamera != null) {
	    MainActivity.myCamera.cancelAutoFocus();
	    MainActivity.myCamera.stopPreview();
	    MainActivity.myCamera.setPreviewCallback(null);
	    MainActivity.myCamera.setPreviewCallbackWithBuffer(null);
	    MainActivity.previewStarted = false;
	    MainActivity.PreviewCallBackWorking = false;
	}
    }

    // picks the preview size closest to the given width with the lowest aspect ratio
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w) {
	if (sizes == null) return null;

	Camera.Size optimalSize = null;
	float optimalRatio = 1000; 
	int w_min, w_max;

	// The short side must lie strictly inside (w-400, w+100), the lower bound raised to 200; for w
	// of 100 or less the upper bound becomes 700. Example w = 1080: window (680, 1180); 1920x1080
	// is taken first and shrinks the upper bound to 1080, then 1280x720 with equal ratio replaces
	// it, and 1440x1080 no longer fits.
	w_max = w + 100;
	w_min = w - 400;
	if (w_min < 200)
	    w_min = 200;

	if (w_max <= w_min)
	    w_max = w_min + 500;

	for (Camera.Size size : sizes) {
	    float ratio_f = (float)size.width/ (float)size.height;
	
	    if (ratio_f >= 1) {
		if (size.height > w_min && size.height < w_max) {
		    // take the lowest ratio, or one close to it
		    if (ratio_f <= optimalRatio) {
			// optimalRatio starts at 1000, so the first size that fits is always taken. w_max then
			// shrinks to that short side, so a later size wins only with a strictly smaller short
			// side and a ratio no more than 0.1 above the current one.
			optimalRatio = ratio_f; w_max = size.height; optimalSize = size;
			continue;
		    }
		    // A size up to 0.1 above the current ratio also replaces it, as long as its short side
		    // fits the shrunken window.
		    if (ratio_f - optimalRatio <= .1) {
			optimalRatio = ratio_f; w_max = size.height; optimalSize = size;
		    }
		}
		continue;
	    }
	    // Portrait sizes use height over width, so both orientations compare a ratio of at least 1
	    // against their short side.
	    ratio_f = (float)size.height/ (float)size.width; 
	    if (size.width > w_min && size.width < w_max) {
		if (ratio_f <= optimalRatio) {
		    optimalRatio = ratio_f; w_max = size.width; optimalSize = size;
		    continue;
		}
		if (ratio_f - optimalRatio <= .1) {
		    optimalRatio = ratio_f; w_max = size.width; optimalSize = size;
		}
	    }
	}

	// Falls back to the first listed size and logs every supported size.
	if (optimalSize == null) {
	    // fall back to the first size and log all of them
	    optimalSize = sizes.get(0);
	    MainActivity.logFpw.println("ERROR: Unable to fine optimal camera preview size");
	    
	    for (Camera.Size size : sizes) {
		MainActivity.logFpw.println("ERROR: Preview sizes are: " + size.width + " x " + size.height);
	    }
	} 

	MainActivity.logFpw.flush();
	return optimalSize;
    }
}
