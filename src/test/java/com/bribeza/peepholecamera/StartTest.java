/*
 * Checks start-up with the shadow camera: the parameters that are set, how the preview size is
 * chosen, the warnings when there is no camera, no autofocus or no frames, and that the surface
 * starts and stops the preview while onDestroy releases the camera. dialogTitle reads the title of
 * the alert that the app last showed through MainActivity.alt_bld_Interface.
 */
package com.bribeza.peepholecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

// start, camera warnings, preview and manage space
public class StartTest extends PhoneTest {

    static String dialogTitle() {
	return ((TextView) MainActivity.alt_bld_Interface.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void startOpensAndSetsTheCamera() {
	PhoneHost.start();
	// PhoneHost puts the lens at 90 degrees, so the display orientation and the picture rotation
	// are 90.
	assertEquals(90, shadowOf(MainActivity.myCamera).getDisplayOrientation());
	Camera.Parameters parameters = MainActivity.myCamera.getParameters();
	assertEquals(90, parameters.getInt("rotation"));
	assertEquals(320, parameters.getPreviewSize().width);
	assertEquals(240, parameters.getPreviewSize().height);
	assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
	assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
	assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
	assertEquals(1, parameters.getFocusAreas().size());
	assertEquals(2, MainActivity.tabLayout.getSelectedTabPosition());
	// the header card and photo cards are bound over the live view
	assertTrue(MainActivity.TCam_RCV.getChildCount() > 1);
	assertEquals(MainActivity.TCam_TV1_O, MainActivity.TCam_RCV.getChildAt(0));
	// the tabs before the camera tab have no page
	MainActivity.tabLayout.getTabAt(0).select();
	assertEquals(View.GONE, MainActivity.TCam_RL.getVisibility());
    }

    @Test
    public void withoutCameraTheOverlaysAreStillSized() throws Exception {
	// No camera info is added, so the phone has no camera.
	Robolectric.buildActivity(MainActivity.class).setup();
	PhoneHost.surfaceChanged();
	assertNull(MainActivity.myCamera);
	assertTrue(log().contains("CameraView: Device does NOT have camera"));
	// The overlay text is sized to the picture even without a camera.
	assertEquals(MainActivity.TCam_IV1.getHeight(), MainActivity.TCam_TV1_O.getHeight());
    }

    @Test
    public void cameraWithoutAutoFocusWarns() {
	// The camera offers fixed focus only.
	PhoneHost.cameraOffers("focus-mode-values", "fixed");
	PhoneHost.start();
	assertEquals("Camera AutoFocus", dialogTitle());
    }

    @Test
    public void noFrameAfterSevenSecondsWarnsAndExitCloses() {
	ActivityController<MainActivity> app = PhoneHost.start();
	PhoneHost.surfaceChanged();
	// Six seconds without a frame pass with no dialog; the seventh brings the warning.
	PhoneHost.seconds(6);
	assertNull(MainActivity.alt_bld_Interface);
	PhoneHost.seconds(1);
	assertEquals("Camera Error", dialogTitle());
	// The positive button ends the app: the tick's Destroy check then finishes the activity.
	MainActivity.alt_bld_Interface.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	PhoneHost.seconds(1);
	assertTrue(app.get().isFinishing());
    }

    @Test
    public void surfaceStartsAndStopsThePreview() throws Exception {
	ActivityController<MainActivity> app = PhoneHost.start();
	PhoneHost.surfaceChanged();
	Camera camera = MainActivity.myCamera;
	ShadowCamera shadow = shadowOf(camera);
	assertTrue(shadow.isPreviewing());
	assertEquals(1, shadow.getAddedCallbackBuffers().size());
	// NV21 takes 12 bits a pixel: 320 * 240 * 12 / 8 is 115,200 bytes for the one buffer.
	assertEquals(320 * 240 * 12 / 8, shadow.getAddedCallbackBuffers().get(0).length);
	shadow.invokeAutoFocusCallback(true, camera);
	assertTrue(log().contains("AutoFocus success: true"));

	CameraView view = (CameraView) MainActivity.TCam_RL.getChildAt(0);
	view.surfaceDestroyed(view.getHolder());
	assertFalse(shadow.isPreviewing());
	app.destroy();
	assertTrue(shadow.isReleased());
	assertNull(MainActivity.myCamera);
    }

    @Test
    public void manageSpaceClosesAtOnce() {
	// ManageSpaceActivity finishes during onCreate.
	assertTrue(Robolectric.buildActivity(ManageSpaceActivity.class).create().get().isFinishing());
    }

    @Test
    public void previewSizeTakesAPortraitSizeInItsWindow() {
	// Of the two sizes offered, the portrait 240 x 320 is taken and 640 x 480 is passed over.
	PhoneHost.cameraOffers("preview-size-values", "640x480,240x320");
	PhoneHost.start();
	assertEquals(240, MainActivity.Cparams.getPreviewSize().width);
	assertEquals(320, MainActivity.Cparams.getPreviewSize().height);
    }

    @Test
    public void previewSizeFallsBackToTheFirstWhenNoneFits() throws Exception {
	// Neither offered size fits, so the first one is used and the offered sizes are logged.
	PhoneHost.cameraOffers("preview-size-values", "1920x1080,1280x720");
	PhoneHost.start();
	assertEquals(1920, MainActivity.Cparams.getPreviewSize().width);
	assertTrue(log().contains("ERROR: Unable to fine optimal camera preview size"));
	assertTrue(log().contains("ERROR: Preview sizes are: 1280 x 720"));
    }
}
