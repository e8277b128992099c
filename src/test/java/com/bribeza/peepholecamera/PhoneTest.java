/*
 * Base class for the Robolectric tests. Before each test it forgets the cameras that an earlier
 * test offered and resets MainActivity's statics, which live as long as the test process and would
 * otherwise carry lists, camera, face state and readings into the next test. It also reads the
 * app's log and builds two-tone scenes.
 */
package com.bribeza.peepholecamera;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

// each test starts on a new phone: no camera yet, and the app's statics as a new process has them
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

    @Before
    public void newPhone() throws IllegalAccessException {
	ShadowCamera.clearCameraInfo();
	// Every static ArrayList field is cleared by reflection, so a list added to MainActivity is
	// reset too.
	for (Field field : MainActivity.class.getDeclaredFields())
	    if (field.getType() == ArrayList.class)
		((ArrayList<?>) field.get(null)).clear();
	MainActivity.myCamera = null;
	MainActivity.faceDetected = false;
	MainActivity.capturedFaces = 0;
	MainActivity.Destroy = false;
	MainActivity.accel1 = MainActivity.accel2 = MainActivity.accel3 = MainActivity.accel4 = MainActivity.accel5 = 0;
	MainActivity.Device_Placement = MainActivity.phone_placement_type.PORTRAIT;
    }

    static String log() throws IOException {
	return new String(Files.readAllBytes(new File(MainActivity.BasePath, "PeepHoleCamera.log").toPath()), "UTF-8");
    }

    // a 320 x 240 scene: its top half in one grey, its bottom half in another
    static Bitmap scene(int top, int bottom) {
	int[] pixels = new int[320 * 240];
	Arrays.fill(pixels, 0, 320 * 120, Color.rgb(top, top, top));
	Arrays.fill(pixels, 320 * 120, pixels.length, Color.rgb(bottom, bottom, bottom));
	return Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888);
    }
}
