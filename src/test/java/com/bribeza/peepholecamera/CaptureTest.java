/*
 * Drives MainActivity and its camera view on a Robolectric phone to check when preview frames are
 * saved and what is recorded with them. It also checks how a face holds the screen awake and lets
 * it go, how a face that turns away clears face flags, and how the accelerometer sets the
 * placement. Helpers register an accelerometer with the shadow sensor manager, feed it readings,
 * and name the file a saved frame gets. Each test uses PhoneHost to start the app, bring up the
 * surface, let seconds pass and show pictures, in that order.
 */
package com.bribeza.peepholecamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.bribeza.peepholecamera.MainActivity.phone_placement_type;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.util.Arrays;

// frame capture and faces
public class CaptureTest extends PhoneTest {

    /**
     * The app's sensor manager as Robolectric's shadow, used to add sensors and push events to the
     * registered listeners.
     */
    static ShadowSensorManager sensors() {
	return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    // the phone gets an accelerometer, which the app registers when it starts
    static Sensor accelerometer() {
	Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	sensors().addSensor(sensor);
	return sensor;
    }

    /**
     * Sends one reading to every listener registered for this sensor, so MainActivity must already
     * be created.
     */
    static void gravity(Sensor sensor, float x, float y, float z) {
	sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build(), sensor);
    }

    static File frame(int index) {
	return new File(MainActivity.BasePath, "previewFrame" + index + ".jpg");
    }

    @Test
    public void stillPhoneSavesOneFramePerRequest() {
	PhoneHost.start();
	PhoneHost.surfaceChanged();
	// Two seconds pass before the first picture, so a tick has armed a save.
	PhoneHost.seconds(2);
	PhoneHost.see(scene(200, 200), false);
	// The second picture in the same second is not saved.
	PhoneHost.see(scene(200, 200), false);
	assertTrue(frame(0).exists());
	assertFalse(frame(1).exists());
	// The next tick allows frame 1, whose face flag is true because the face was reported just
	// before the frame.
	PhoneHost.seconds(1);
	PhoneHost.see(scene(50, 50), true);
	assertTrue(frame(1).exists());
	assertEquals(Arrays.asList(0, 1), MainActivity.previewImageIndex);
	assertEquals(Arrays.asList(false, true), MainActivity.previewImageFace);
	// No accelerometer is added, so the placement stays at PhoneTest's PORTRAIT.
	assertEquals(Arrays.asList(phone_placement_type.PORTRAIT, phone_placement_type.PORTRAIT), MainActivity.previewImagePlacement);
	assertEquals(2, MainActivity.previewImageTime.size());
	assertEquals(2, MainActivity.previewImageTimeMills.size());
    }

    @Test
    public void movingPhoneSavesNothing() {
	Sensor sensor = accelerometer();
	PhoneHost.start();
	PhoneHost.surfaceChanged();
	PhoneHost.seconds(2);
	// 2 m/s2 above gravity gives accel1 = 2, and the frame taken while the phone moves is not
	// saved.
	gravity(sensor, 0, SensorManager.GRAVITY_EARTH + 2, 0);
	PhoneHost.see(scene(200, 200), false);
	assertFalse(frame(0).exists());
	assertTrue(MainActivity.previewImageIndex.isEmpty());
    }

    @Test
    public void noFrameWithoutPermissionOrWithLowStorage() {
	// Sets up the camera without granting the permission that start() would grant.
	PhoneHost.cameraOffers("max-num-detected-faces-hw", "1");
	MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
	assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(app).getLastRequestedPermission().requestedPermissions);
	PhoneHost.surfaceChanged();
	PhoneHost.seconds(2);
	PhoneHost.see(scene(200, 200), false);
	assertFalse(frame(0).exists());
	shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	// A granted answer sets the flag, and recreate() replaces the activity once the looper runs,
	// so the old one ends up destroyed.
	app.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
	assertTrue(MainActivity.HaveNeededPermissions);
	shadowOf(Looper.getMainLooper()).idle();
	assertTrue(app.isDestroyed());
	assertTrue(MainActivity.HaveNeededPermissions);

	// surfaceChanged reads TCam_RL, which the new activity's onCreate has set.
	PhoneHost.surfaceChanged();
	PhoneHost.seconds(2);
	// Set after the ticks, since each tick recomputes it from free space.
	MainActivity.StorageLow = true;
	PhoneHost.see(scene(200, 200), false);
	assertFalse(frame(0).exists());
    }

    @Test
    public void faceKeepsTheScreenOnUntilSixtySecondsWithoutOne() {
	PhoneHost.start();
	PhoneHost.surfaceChanged();
	// A face takes the wake lock, keeps the screen on and disables the keyguard.
	PhoneHost.see(scene(50, 50), true);
	assertTrue(MainActivity.wl.isHeld());
	assertTrue(MainActivity.TCam_RL.getKeepScreenOn());
	assertFalse(shadowOf(MainActivity.kl).isEnabled());
	PhoneHost.see(scene(200, 200), false);
	PhoneHost.seconds(1);
	assertTrue(MainActivity.wl.isHeld());
	// Moves the last face back just over 60 s, so the next tick releases all three.
	MainActivity.LastFaceUnique -= 60001;
	PhoneHost.seconds(1);
	assertFalse(MainActivity.wl.isHeld());
	assertFalse(MainActivity.TCam_RL.getKeepScreenOn());
	assertTrue(shadowOf(MainActivity.kl).isEnabled());
    }

    @Test
    public void hotBatteryLetsTheScreenGo() {
	PhoneHost.start();
	PhoneHost.surfaceChanged();
	// 460 tenths is 46 degrees; at that battery temperature, a face does not take the wake lock.
	RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 460));
	PhoneHost.see(scene(50, 50), true);
	assertEquals(46, MainActivity.batteryTemp);
	assertFalse(MainActivity.wl.isHeld());
    }

    @Test
    public void faceAwayClearsTheFlagOnTheLastFrames() {
	// A CameraView built on its own; only its face listener is used, and it is driven with no
	// faces.
	Camera.FaceDetectionListener listener = new CameraView(RuntimeEnvironment.getApplication()).faceDetectionListener;
	MainActivity.previewImageFace.addAll(Arrays.asList(true, true, true));
	MainActivity.faceDetected = true;
	MainActivity.capturedFaces = 5;
	listener.onFaceDetection(new Camera.Face[0], null);
	// With faceDetected set and no faces now, the last two flags are cleared and capturedFaces is
	// reset; the oldest flag stays.
	assertEquals(Arrays.asList(true, false, false), MainActivity.previewImageFace);
	assertEquals(0, MainActivity.capturedFaces);

	MainActivity.previewImageFace.set(1, true);
	MainActivity.faceDetected = true;
	MainActivity.capturedFaces = 4;
	// With capturedFaces at 4 instead of 5, the flag at index 1 stays set and only the last one is
	// cleared.
	listener.onFaceDetection(new Camera.Face[0], null);
	assertEquals(Arrays.asList(true, true, false), MainActivity.previewImageFace);
    }

    @Test
    public void placementFollowsTheGravitysLargerAxis() {
	Sensor sensor = accelerometer();
	Robolectric.buildActivity(MainActivity.class).setup();
	// Example: (1, 9.7, 0) has the larger axis on y, and y is positive, so it is PORTRAIT.
	gravity(sensor, 1, 9.7f, 0);
	assertEquals(phone_placement_type.PORTRAIT, MainActivity.Device_Placement);
	gravity(sensor, 1, -9.7f, 0);
	assertEquals(phone_placement_type.PORTRAIT_R, MainActivity.Device_Placement);
	gravity(sensor, 9.7f, -1, 0);
	assertEquals(phone_placement_type.LANDSCAPE, MainActivity.Device_Placement);
	gravity(sensor, -9.7f, 1, 0);
	assertEquals(phone_placement_type.LANDSCAPE_R, MainActivity.Device_Placement);
	// The last reading's magnitude is sqrt(9.7 * 9.7 + 1), about 9.75, within 0.06 of gravity, so
	// accel1 stays below 0.1.
	assertTrue(MainActivity.accel1 < 0.1f);
    }
}
