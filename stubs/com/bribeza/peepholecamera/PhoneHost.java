/*
 * Starts the app for the tests: it offers one back camera with face detection, grants the camera
 * permission, emits surface changes, lets main-looper time pass, and turns a picture into a face
 * report followed by one NV21 frame at the preview size.
 */
package com.bribeza.peepholecamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

/**
 * Stand-in for the phone, and the start: Robolectric plays a phone with one back camera (lens at
 * 90 degrees) that detects faces, with the camera permission granted, and launches MainActivity.
 * Run by `mvn -B test -Dtest=PhoneHost -Dframes=DIR` alone: each picture in DIR, sorted by name,
 * becomes one preview frame of the camera, and one second passes after it; a picture whose name
 * holds "face" is seen as one face. At the end it prints the app's log and copies the files in
 * BasePath to target/phone/.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    static ActivityController<MainActivity> start() {
	cameraOffers("max-num-detected-faces-hw", "1");
	shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // the phone's one back camera, lens at 90 degrees, offers this parameter besides its own
    static void cameraOffers(String key, String value) {
	Camera.CameraInfo info = new Camera.CameraInfo();
	info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
	info.orientation = 90;
	ShadowCamera.addCameraInfo(0, info);
	Camera camera = Camera.open(0);
	Camera.Parameters parameters = camera.getParameters();
	parameters.set(key, value);
	camera.setParameters(parameters);
	camera.release();
    }

    // the preview surface takes the CameraView's size
    static void surfaceChanged() {
	CameraView view = (CameraView) MainActivity.TCam_RL.getChildAt(0);
	shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
	shadowOf(Looper.getMainLooper()).idle();
    }

    // the camera's face detection reports the scene, then the preview delivers it as one frame
    static void see(Bitmap picture, boolean face) {
	Camera camera = MainActivity.myCamera;
	Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera, "mFaceListener");
	listener.onFaceDetection(face ? new Camera.Face[] {new Camera.Face()} : new Camera.Face[0], camera);
	Camera.Size size = camera.getParameters().getPreviewSize();
	shadowOf(camera).invokePreviewCallback(nv21(Bitmap.createScaledBitmap(picture, size.width, size.height, true)));
	shadowOf(Looper.getMainLooper()).idle();
    }

    static void seconds(int seconds) {
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // ARGB to NV21 (JFIF full range): the Y plane, then V and U for each 2 x 2 block
    static byte[] nv21(Bitmap bitmap) {
	int w = bitmap.getWidth(), h = bitmap.getHeight();
	byte[] data = new byte[w * h * 3 / 2];
	for (int y = 0; y < h; y++) {
	    for (int x = 0; x < w; x++) {
		int c = bitmap.getPixel(x, y), R = c >> 16 & 255, G = c >> 8 & 255, B = c & 255;
		data[y * w + x] = (byte) (0.299f * R + 0.587f * G + 0.114f * B);
		if (y % 2 == 0 && x % 2 == 0) {
		    data[w * h + y / 2 * w + x] = (byte) (0.5f * R - 0.419f * G - 0.081f * B + 128);
		    data[w * h + y / 2 * w + x + 1] = (byte) (-0.169f * R - 0.331f * G + 0.5f * B + 128);
		}
	    }
	}
	return data;
    }

    @Test
    public void run() throws IOException {
	start();
	surfaceChanged();
	String frames = System.getProperty("frames");
	if (frames != null) {
	    File[] pictures = new File(frames).listFiles();
	    Arrays.sort(pictures);
	    // the preview runs a moment before the app asks for frames
	    seconds(2);
	    for (File picture : pictures) {
		Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
		if (bitmap != null) {
		    see(bitmap, picture.getName().contains("face"));
		    seconds(1);
		}
	    }
	}
	System.out.print(new String(Files.readAllBytes(new File(MainActivity.BasePath, "PeepHoleCamera.log").toPath()), "UTF-8"));
	File phone = new File("target/phone");
	phone.mkdirs();
	for (File file : MainActivity.BasePath.listFiles())
	    Files.copy(file.toPath(), new File(phone, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	System.out.println("PhoneHost: the files in BasePath are copied to " + phone.getAbsolutePath());
    }
}
