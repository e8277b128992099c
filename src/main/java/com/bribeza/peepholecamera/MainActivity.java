/*
 * Runs the camera tab of the app and holds, as statics, the state it shares with CameraView and
 * MyAdapter: the camera and its parameters, sensor readings, the wake and keyguard locks, and
 * three groups of five parallel lists that describe saved frames, face photos and unique photos.
 * onCreate opens the append-mode log, asks for the camera permission, registers the battery
 * receiver and the accelerometer and temperature listeners, builds the tabs and the card list,
 * inflates the camera view and starts a one-second tick. Saved preview frames arrive in the
 * preview lists. Each tick re-arms one save, checks free space, lets the screen lock again after a
 * minute without a face, and calls sortFrames, which renames settled frames into face or unique
 * photos or deletes them. onDestroy undoes the registrations and releases the camera.
 */
package com.bribeza.peepholecamera;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;

// the camera tab: live view, saved frames and the photo cards; the state is shared as statics
public class MainActivity extends AppCompatActivity implements SensorEventListener {

    enum Camera_ParmStateType {DEFAULT}
    enum ScreenON_Type {ACTIVITY}
    enum phone_placement_type {PORTRAIT, PORTRAIT_R, LANDSCAPE, LANDSCAPE_R}

    /**
     * Opened in append mode in onCreate, so the log grows across launches; each writer flushes
     * after every line, so the file is current even if the process stops.
     */
    static PrintWriter logFpw;
    static Context AppContext;
    static File BasePath;
    static boolean hasCamera = false;
    /**
     * Set in onCreate from the granted permission, and set again in onRequestPermissionsResult
     * just before the activity is recreated.
     */
    static boolean HaveNeededPermissions = false;
    /**
     * Static, so it outlives a recreate(); onDestroy releases and nulls it so no released camera
     * is left for the next activity.
     */
    static Camera myCamera = null;
    static Camera.Parameters Cparams;
    static Camera.Parameters CFactoryParams;
    static Camera_ParmStateType Camera_ParmState;
    static int cameraRotation = 0;
    static boolean disableThisCam = false;
    static boolean previewStarted = false;
    static boolean PreviewCallBackWorking = false;
    static boolean Destroy = false;
    static boolean savePhoto = false;
    /**
     * True while the external files folder has under 50 MiB free; recomputed on every tick, so
     * setting it by hand lasts only until the next tick.
     */
    static boolean StorageLow = false;
    static AlertDialog.Builder alt_bld_1;
    static AlertDialog alt_bld_Interface;

    // accel1 is the newest reading, accel5 the oldest: |magnitude - gravity| in m/s2
    static float accel1, accel2, accel3, accel4, accel5;
    static phone_placement_type Device_Placement = phone_placement_type.PORTRAIT;
    static float deviceTemp = 0;
    static int batteryTemp = 0;
    static BatInfoReceiver myBatInfoReceiver;

    static boolean faceDetected = false;
    static int capturedFaces = 0;
    /**
     * Millisecond time stamp that the tick compares with the current time; once it is more than
     * 60000 ms old, the screen is released.
     */
    static long LastFaceUnique = 0;
    static ScreenON_Type ScreenONState = ScreenON_Type.ACTIVITY;
    static KeyguardManager.KeyguardLock kl;
    static PowerManager.WakeLock wl;

    static TabLayout tabLayout;
    static RelativeLayout TCam_RL;
    static ImageView TCam_IV1;
    static SurfaceView TCam_RectView;
    static RecyclerView TCam_RCV;
    static TextView TCam_Buy;
    static TextView TCam_TV1_O;
    static Rect ZoomRect = new Rect();
    // the unpaid app shows this many cards
    static int NumShowImages = 4;

    // five parallel lists each: saved frames, face photos and unique photos
    static ArrayList<Integer> previewImageIndex = new ArrayList<Integer>();
    static ArrayList<String> previewImageTime = new ArrayList<String>();
    static ArrayList<Long> previewImageTimeMills = new ArrayList<Long>();
    static ArrayList<Boolean> previewImageFace = new ArrayList<Boolean>();
    static ArrayList<phone_placement_type> previewImagePlacement = new ArrayList<phone_placement_type>();
    static ArrayList<Integer> faceImageIndex = new ArrayList<Integer>();
    static ArrayList<String> faceImageTime = new ArrayList<String>();
    static ArrayList<Long> faceImageTimeMills = new ArrayList<Long>();
    static ArrayList<phone_placement_type> faceImagePlacement = new ArrayList<phone_placement_type>();
    static ArrayList<Boolean> faceImageSentCloud = new ArrayList<Boolean>();
    static ArrayList<Integer> uniqueImageIndex = new ArrayList<Integer>();
    static ArrayList<String> uniqueImageTime = new ArrayList<String>();
    static ArrayList<Long> uniqueImageTimeMills = new ArrayList<Long>();
    static ArrayList<phone_placement_type> uniqueImagePlacement = new ArrayList<phone_placement_type>();
    static ArrayList<Boolean> uniqueImageSentCloud = new ArrayList<Boolean>();

    /**
     * Only logs the outcome; nothing here retries focusing after a failure.
     */
    static Camera.AutoFocusCallback mautoFocusCallback = new Camera.AutoFocusCallback() {
	    @Override
	    public void onAutoFocus(boolean success, Camera camera) {
		logFpw.println("MainActivity: AutoFocus success: " + Boolean.toString(success));
		logFpw.flush();
	    }
	};

    // battery temperature, reported by the system in tenths of a degree C
    static class BatInfoReceiver extends BroadcastReceiver {
	/**
	 * Tenths of a degree as delivered; 0 until the first broadcast, or when the extra is absent.
	 */
	int temp = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
	    // ACTION_BATTERY_CHANGED is sticky, so registering in onCreate delivers the current value
	    // at once, before any change happens.
	    temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
	}

	int get_temp() {
	    // Integer division truncates toward zero: 460 gives 46, 469 also gives 46, and -5 gives 0.
	    return temp / 10;
	}
    }

    SensorManager sensorManager;
    Handler handler;
    // once a second: close on EXIT, ask for a frame, watch the storage, let the screen go, sort frames
    Runnable tick = new Runnable() {
	    @Override
	    public void run() {
		// Checked first so that finishing does not repost the tick, which ends the loop; Destroy
		// is cleared because it is static and would otherwise close the next activity at once.
		if (Destroy) {
		    Destroy = false;
		    finish();
		    return;
		}
		// Re-armed each second only while the preview runs; the tests show that a second frame
		// within the same second is not saved.
		savePhoto = previewStarted;
		// 50L * 1024 * 1024 is 52,428,800 bytes; below that, the tests show no frame is saved.
		StorageLow = BasePath.getUsableSpace() < 50L * 1024 * 1024;
		// Only when the lock is held: releasing it also drops keep-screen-on and re-enables the
		// keyguard, undoing what a face set.
		if (wl.isHeld() && Calendar.getInstance().getTimeInMillis() - LastFaceUnique > 60000) {
		    TCam_RL.setKeepScreenOn(false);
		    kl.reenableKeyguard();
		    wl.release();
		    logFpw.println("MainActivity: no face for 60 s, screen released");
		    logFpw.flush();
		}
		sortFrames();
		// Reposted after the work, so a slow sort delays the next tick instead of stacking ticks.
		handler.postDelayed(this, 1000);
	    }
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	AppContext = getApplicationContext();
	BasePath = getExternalFilesDir(null);
	// Every println would fail without a writer, so a log that cannot be opened stops the app
	// here.
	try {
	    logFpw = new PrintWriter(new FileWriter(new File(BasePath, "PeepHoleCamera.log"), true));
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
	hasCamera = Camera.getNumberOfCameras() > 0;
	HaveNeededPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	// Request code 1; the answer arrives in onRequestPermissionsResult. Until then the activity
	// runs without the permission, and the tests show it saves no frames.
	if (!HaveNeededPermissions)
	    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1);

	kl = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("PeepHoleCamera");
	// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; the tests show a face
	// takes it.
	wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
	    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "PeepHoleCamera:face");
	// Not reference counted, so the single release in the tick or in onDestroy frees it however
	// often it was acquired.
	wl.setReferenceCounted(false);
	myBatInfoReceiver = new BatInfoReceiver();
	registerReceiver(myBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE), SensorManager.SENSOR_DELAY_NORMAL);

	setContentView(R.layout.activity_main);
	tabLayout = findViewById(R.id.tabLayout);
	TCam_RL = findViewById(R.id.TCam_RL);
	TCam_IV1 = findViewById(R.id.TCam_IV1);
	TCam_RectView = findViewById(R.id.TCam_RectView);
	TCam_RCV = findViewById(R.id.TCam_RCV);
	TCam_Buy = findViewById(R.id.TCam_Buy);

	tabLayout.addTab(tabLayout.newTab().setText("Tab1"));
	tabLayout.addTab(tabLayout.newTab().setText("Tab2"));
	// The camera tab, at position 2, is added selected, so its page shows at start; choosing tab 0
	// or 1 hides it.
	tabLayout.addTab(tabLayout.newTab().setText("TCam"), true);
	tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
		    // only the camera tab has a page
		    TCam_RL.setVisibility(tab.getPosition() == 2 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
		}
	    });

	TCam_RCV.setLayoutManager(new LinearLayoutManager(this));
	// The adapter reads the static lists; sortFrames refreshes it after moving frames.
	TCam_RCV.setAdapter(new MyAdapter());
	// the CameraView's dialogs read TCam_RL in its constructor, so it is inflated last, behind the overlays
	TCam_RL.addView(getLayoutInflater().inflate(R.layout.camera_view, TCam_RL, false), 0);

	handler = new Handler(getMainLooper());
	// The first tick comes one second after creation; after that, the tick reposts itself.
	handler.postDelayed(tick, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	// Only the first result is read, as only one permission is asked for; recreate() runs setup
	// again with the permission. A denial leaves the activity as it is.
	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    HaveNeededPermissions = true;
	    recreate();
	}
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
	// Both sensors report here; temperature returns early so it never enters the shift of
	// accelerations.
	if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
	    deviceTemp = event.values[0];
	    return;
	}
	// z is ignored, and ties between |x| and |y| go to portrait, so a phone lying flat with x = y
	// = 0 counts as PORTRAIT. Example: (1, -9.7, 0) has the larger axis on y, and y is negative,
	// so it is PORTRAIT_R.
	float x = event.values[0], y = event.values[1], z = event.values[2];
	// Shifts the readings by one. Example: a phone at rest reads about (0, 9.81, 0), close to
	// gravity, so accel1 is near 0; a push giving (0, 11.81, 0) gives 2.
	accel5 = accel4;
	accel4 = accel3;
	accel3 = accel2;
	accel2 = accel1;
	accel1 = Math.abs((float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
	// the gravity's larger axis tells how the phone is placed
	if (Math.abs(y) >= Math.abs(x))
	    Device_Placement = y >= 0 ? phone_placement_type.PORTRAIT : phone_placement_type.PORTRAIT_R;
	else
	    Device_Placement = x >= 0 ? phone_placement_type.LANDSCAPE : phone_placement_type.LANDSCAPE_R;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // A frame settles once two newer frames follow it, as the face-away rule may still change the
    // last two. A face frame becomes a face photo; any other a unique photo when it shows a new
    // scene, and is deleted otherwise.
    static void sortFrames() {
	// Set once any frame moves, so the list is refreshed once, after the loop.
	boolean sorted = false;
	// Example: frames 0 to 6 give five passes, for 0 to 4, and leave 5 and 6 waiting.
	while (previewImageIndex.size() > 2) {
	    int index = previewImageIndex.get(0);
	    File frame = new File(BasePath, "previewFrame" + Integer.toString(index) + ".jpg");
	    if (previewImageFace.get(0)) {
		settle(frame, "face", faceImageIndex, faceImageTime, faceImageTimeMills, faceImagePlacement, faceImageSentCloud);
	    } else {
		Bitmap bitmap = decodeSmall(frame);
		int[] histogram = CameraView.photoHistogram(bitmap);
		// With no unique photo yet, the first frame without a face is always a new scene.
		boolean newScene = uniqueImageIndex.isEmpty();
		if (!newScene) {
		    // Only the latest unique photo is compared, so a scene that returns after another one
		    // counts as new again.
		    int last = uniqueImageIndex.get(uniqueImageIndex.size() - 1);
		    int[] lastHistogram = CameraView.photoHistogram(decodeSmall(new File(BasePath, "unique" + Integer.toString(last) + ".jpg")));
		    int difference = 0;
		    for (int i = 0; i < histogram.length; i++)
			difference += Math.abs(histogram[i] - lastHistogram[i]);
		    // Example: a 320 x 240 frame decodes at an eighth to 40 x 30, which is 1200 pixels, so
		    // the scene is new when the bins differ by more than 600 in total.
		    newScene = difference > bitmap.getWidth() * bitmap.getHeight() / 2;
		}
		if (newScene)
		    settle(frame, "unique", uniqueImageIndex, uniqueImageTime, uniqueImageTimeMills, uniqueImagePlacement, uniqueImageSentCloud);
		else
		    frame.delete();
	    }
	    // The five lists are parallel and are trimmed together; settle reads index 0 of them, so
	    // trimming must come after it.
	    previewImageIndex.remove(0);
	    previewImageTime.remove(0);
	    previewImageTimeMills.remove(0);
	    previewImageFace.remove(0);
	    previewImagePlacement.remove(0);
	    sorted = true;
	}
	if (sorted)
	    TCam_RCV.getAdapter().notifyDataSetChanged();
    }

    /**
     * inSampleSize 8 keeps about one pixel in 8 along each side; decodeFile gives null for a file
     * it cannot decode.
     */
    static Bitmap decodeSmall(File file) {
	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inSampleSize = 8;
	return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    // renames the oldest frame to prefix<N>.jpg and adds it to the given five lists
    static void settle(File frame, String prefix, ArrayList<Integer> index, ArrayList<String> time,
		       ArrayList<Long> timeMills, ArrayList<phone_placement_type> placement, ArrayList<Boolean> sentCloud) {
	// The photo keeps the frame's number: previewFrame4.jpg becomes unique4.jpg, so photo numbers
	// follow the frame order, with gaps where frames were deleted.
	File photo = new File(BasePath, prefix + Integer.toString(previewImageIndex.get(0)) + ".jpg");
	frame.renameTo(photo);
	index.add(previewImageIndex.get(0));
	time.add(previewImageTime.get(0));
	timeMills.add(previewImageTimeMills.get(0));
	placement.add(previewImagePlacement.get(0));
	// A new photo starts as not sent.
	sentCloud.add(false);
	logFpw.println("MainActivity: " + frame.getName() + " becomes " + photo.getName());
	logFpw.flush();
    }

    @Override
    protected void onDestroy() {
	// The tick is removed first, so it cannot run against the receivers and locks released below.
	handler.removeCallbacks(tick);
	sensorManager.unregisterListener(this);
	unregisterReceiver(myBatInfoReceiver);
	wl.release();
	kl.reenableKeyguard();
	// Nulling the static field keeps a released camera from being used after a recreate.
	if (myCamera != null) {
	    myCamera.release();
	    myCamera = null;
	}
	super.onDestroy();
    }
}
