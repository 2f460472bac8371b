/*
 * Robolectric tests that drive CompassActivity through simulated sensor readings, clicks, camera
 * entries and a redirected external storage folder, then check its texts, view visibility, saved
 * JPEGs, toasts, started intents and logs. Before each test, setUp registers the two sensors and
 * empties the screenshot folder. start sets the popup trigger and builds the activity. pose feeds
 * paired readings and then advances the main looper so delayed screen updates run. Tests that need
 * a camera call addBackCamera before the activity is built, and onlyShot reads back the single
 * file a screenshot leaves.
 */
package com.rennenia.compass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.stub.Ads;
import com.rennenia.compass.R;
import com.rennenia.compass.Start;
import com.rennenia.compass.view.CameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {

	/**
	 * Gravity as the accelerometer reports it: along z for a phone lying face up, and along y for
	 * one held upright.
	 */
	private static final float[] FLAT = { 0, 0, 9.8f }, UPRIGHT = { 0, 9.8f, 0 };
	/**
	 * Field length is sqrt(20² + 40²) ≈ 44.7 µT, with nothing along x.
	 */
	private static final float[] NORTH_FLAT = { 0, 20, -40 };
	/** Upright, facing 73°: clear of whole-degree and sector edges. */
	private static final float[] EAST_UPRIGHT = { -20, -40, -6 };

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set in setUp from Start.addSensors. pose sends readings through it, and the popup test reads
	 * its registered listeners.
	 */
	private ShadowSensorManager sensors;
	/** Screenshot fixes its folder when first loaded, so every test keeps external storage here. */
	private final File shots = new File("target/external/Compass").getAbsoluteFile();

	@Before
	public void setUp() {
		// The sensors must exist before any activity is built, since the activity looks them up
		// when it is created.
		sensors = Start.addSensors();
		// This makes the screenshot folder target/external/Compass, the same path as shots.
		ShadowEnvironment.setExternalStorageDirectory(shots.getParentFile().toPath());
		shots.mkdirs();
		// Clearing old files lets onlyShot demand exactly one file. The folder test deletes its
		// plain file in finally, so the folder can be made here again.
		for (File shot : shots.listFiles())
			shot.delete();
	}

	private CompassActivity start(boolean popup) {
		// With false the trigger is off, so countingTrigger answers false and no PopupActivity is
		// started. The flag must be written before the activity is built.
		Settings.setCountingTriggerOn(app, PopupActivity.DONT_SHOW_AGAIN, popup);
		return Robolectric.setupActivity(CompassActivity.class);
	}

	/** Sends an accelerometer and a magnetometer reading, times over, then lets the screen settle. */
	private void pose(int times, float[] acc, float[] mag) {
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int i = 0; i < times; i++) {
			// Each event gets its own copy of the constant array, so nothing a listener does to
			// the event values can change the poses of later calls.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), acc.clone()).build());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), mag.clone()).build());
		}
		// Runs whatever the activity posted on the main looper within 300 simulated milliseconds,
		// so delayed screen updates land before the asserts.
		idle(300);
	}

	private void idle(long millis) {
		// Simulated time only: tasks due within the span run at once, without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(CompassActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Row n of the side menu, after its header. */
	private TextView row(CompassActivity activity, int n) {
		// Child 0 of the list is the header, so row 0 is child 1. Children exist only for rows
		// that have been laid out.
		return (TextView) ((ListView) activity.findViewById(R.id.listview_drawer)).getChildAt(n + 1);
	}

	private Intent started(CompassActivity activity) {
		// Each call takes the oldest recorded intent off the queue and returns null when none is
		// left, which the popup test relies on.
		return shadowOf(activity).getNextStartedActivity();
	}

	private void assertViewing(CompassActivity activity, String address) {
		Intent view = started(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(address, view.getDataString());
	}

	private void addBackCamera() {
		// Sets both the camera feature and a back-facing camera with id 0. Tests that skip this
		// helper see the toggle add no preview.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		CameraInfo back = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	private Bitmap onlyShot() throws IOException {
		// Fails unless the screenshot left exactly one .jpg file. The decoded bitmap lets tests
		// check its size and pixel colours.
		File[] saved = shots.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	@Test
	public void compassScreenOpensInFlatMode() {
		CompassActivity activity = start(false);
		for (int id : new int[] { R.id.comp, R.id.needle, R.id.center, R.id.compass_dir, R.id.magnetometer })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		for (int id : new int[] { R.id.arrow, R.id.arrow2, R.id.compass_dir2 })
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		assertTrue(activity.findViewById(R.id.comp).getWidth() > 0);
	}

	@Test
	public void sensorsShowFieldHeadingAndTiltAndSwitchModes() throws Exception {
		CompassActivity activity = start(false);
		pose(20, FLAT, NORTH_FLAT);
		Thread.sleep(250); // the roll/pitch text is refreshed at most every 200 ms
		pose(20, UPRIGHT, EAST_UPRIGHT);
		// sqrt(20² + 40² + 6²) = sqrt(2036) ≈ 45.1, which is shown as 45 µT.
		assertEquals("Magnetic field\n45 µT", text(activity, R.id.magnetometer));
		assertEquals("73° E", text(activity, R.id.compass_dir));
		assertEquals("Roll: 90.0°\nPitch: 90.0°", text(activity, R.id.values));
		// Held upright, the flat needle hides and the arrow shows. The flat pose below swaps them
		// back.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.needle).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.arrow).getVisibility());

		pose(20, FLAT, NORTH_FLAT);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.needle).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.arrow).getVisibility());

		pose(20, UPRIGHT, new float[] { -10, -20, -3 }); // a weak field, under 35 µT
		TextView field = activity.findViewById(R.id.magnetometer);
		// The field's length is sqrt(10² + 20² + 3²) = sqrt(509), well under 35.
		assertEquals("Magnetic field\n22 µT", field.getText().toString());
		// Alpha 0x99 is 153 of 255, so a weak field's text is drawn dimmed.
		assertEquals(0x99, Color.alpha(field.getCurrentTextColor()));
	}

	@Test
	public void headingsAroundSouthAverageToSouth() {
		CompassActivity activity = start(false);
		// Upright, facing just east and just west of south in turn: a plain mean would give north.
		for (int i = 0; i < 20; i++) {
			// Mirrored x values put the two headings on either side of south. For 178° and -178°,
			// a plain mean gives 0°, while averaging on the circle gives 180°.
			pose(1, UPRIGHT, new float[] { 3, -40, 20 });
			pose(1, UPRIGHT, new float[] { -3, -40, 20 });
		}
		// Accepts any heading from 170° to 189° marked S.
		assertTrue(text(activity, R.id.compass_dir), text(activity, R.id.compass_dir).matches("1[78]\\d° S"));
	}

	@Test
	public void lockFreezesTheDisplay() {
		CompassActivity activity = start(false);
		ImageView lock = activity.findViewById(R.id.lockButton);
		pose(20, UPRIGHT, EAST_UPRIGHT);
		String east = text(activity, R.id.compass_dir);
		// Locking swaps the icon and freezes the heading text and the mode views in their east,
		// upright state.
		lock.performClick();
		assertEquals(R.drawable.lock, shadowOf(lock.getDrawable()).getCreatedFromResId());
		pose(20, FLAT, NORTH_FLAT);
		assertEquals(east, text(activity, R.id.compass_dir));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.arrow).getVisibility());

		// A second click unlocks, so the next flat pose reaches the screen and hides the arrow
		// again.
		lock.performClick();
		assertEquals(R.drawable.lock_un, shadowOf(lock.getDrawable()).getCreatedFromResId());
		pose(20, FLAT, NORTH_FLAT);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.arrow).getVisibility());
	}

	@Test
	public void screenButtonSavesTheScreenAsJpeg() throws IOException {
		CompassActivity activity = start(false);
		ViewGroup content = activity.findViewById(R.id.content_frame);
		// Children are counted before the click, so the preview that the screenshot adds and later
		// removes shows up as one extra child.
		int views = content.getChildCount();
		activity.findViewById(R.id.screenButton).performClick();
		Bitmap shot = onlyShot();
		View screen = activity.findViewById(android.R.id.content);
		assertEquals(screen.getWidth(), shot.getWidth());
		// A pixel 60 px below the centre must have blue within 16 of 0x4F and red under 0x50, so
		// the saved image holds the screen as drawn rather than an empty frame.
		int dial = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2 + 60);
		assertTrue(Integer.toHexString(dial), Math.abs(Color.blue(dial) - 0x4F) < 16 && Color.red(dial) < 0x50);
		assertEquals(views + 1, content.getChildCount());
		idle(400); // the preview stays 500 ms after its 300 ms shrink, without holding up the screen
		assertEquals(views + 1, content.getChildCount());
		// 400 + 600 = 1000 ms passes the 300 + 500 = 800 ms the preview lasts, so by now it is
		// gone and the toast naming the folder has shown.
		idle(600);
		assertEquals(app.getString(R.string.screen_created) + shots, ShadowToast.getTextOfLatestToast());
		assertEquals(views, content.getChildCount());
	}

	@Test
	public void screenshotFailsWhereTheFolderCannotBeMade() throws IOException {
		CompassActivity activity = start(false);
		// Replaces the folder with a plain file of the same name, so the folder cannot be made.
		shots.delete();
		try {
			assertTrue(shots.createNewFile());
			activity.findViewById(R.id.screenButton).performClick();
			assertEquals(app.getString(R.string.screen_failed), ShadowToast.getTextOfLatestToast());
		} finally {
			shots.delete();
		}
	}

	@Test
	public void menuRowZeroTogglesTheCameraBackground() {
		addBackCamera();
		CompassActivity activity = start(false);
		ViewGroup frame = activity.findViewById(R.id.cameraPreview);
		assertEquals(app.getString(R.string.camera_menu_on), row(activity, 0).getText().toString());
		// A back camera is present, so the first row opens the preview inside cameraPreview at
		// once. The label is read only after idling 100 ms.
		row(activity, 0).performClick();
		assertTrue(frame.getChildAt(0) instanceof CameraPreview);
		idle(100);
		assertEquals(app.getString(R.string.camera_menu_off), row(activity, 0).getText().toString());
		// The choice is kept in the default preferences under camera_toggle, so a new activity
		// opens with the preview already on.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("camera_toggle", false));

		CompassActivity next = Robolectric.setupActivity(CompassActivity.class);
		ViewGroup nextFrame = next.findViewById(R.id.cameraPreview);
		assertTrue(nextFrame.getChildAt(0) instanceof CameraPreview);
		// Clicking the row in the new activity turns the camera off and empties the frame.
		row(next, 0).performClick();
		assertEquals(0, nextFrame.getChildCount());
	}

	@Test
	public void cameraToggleWithoutCameraFallsBackToPlainScreenshots() throws IOException {
		CompassActivity activity = start(false);
		// No camera was added, so the toggle adds no preview and the screenshot still saves one
		// JPEG.
		row(activity, 0).performClick();
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.cameraPreview)).getChildCount());
		activity.findViewById(R.id.screenButton).performClick();
		onlyShot();
	}

	/** A camera that hands over a real JPEG of a red frame. */
	@Implements(Camera.class)
	public static class RedCamera extends ShadowCamera {
		/**
		 * Replaces Camera.takePicture under this shadow. It builds a 30 by 40 red bitmap,
		 * compresses it to JPEG at quality 90 and calls the jpeg callback at once with a null
		 * camera, which CameraPreview's callback never reads.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			Bitmap frame = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.RED);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	@Test
	@Config(shadows = RedCamera.class)
	public void screenshotWithCameraLaysTheFrameUnderTheCompass() throws IOException {
		addBackCamera();
		CompassActivity activity = start(false);
		row(activity, 0).performClick();
		activity.findViewById(R.id.screenButton).performClick();
		Bitmap shot = onlyShot();
		// Column 4 at mid height, near the left edge, must be strong red with little green, the
		// colour of the frame RedCamera returns.
		int edge = shot.getPixel(4, shot.getHeight() / 2);
		assertTrue(Integer.toHexString(edge), Color.red(edge) > 200 && Color.green(edge) < 60);
		assertTrue(((ViewGroup) activity.findViewById(R.id.cameraPreview)).getChildAt(0) instanceof CameraPreview);
	}

	@Test
	public void emptyCameraPictureGivesLowRamToast() {
		addBackCamera();
		CompassActivity activity = start(false);
		row(activity, 0).performClick();
		// Without RedCamera, the picture the activity receives leads to the low_ram toast, and no
		// file is written.
		activity.findViewById(R.id.screenButton).performClick();
		assertEquals(app.getString(R.string.low_ram), ShadowToast.getTextOfLatestToast());
		assertEquals(0, shots.listFiles().length);
	}

	@Test
	public void popupShowsAtEveryStartUntilDontShowAgainIsConfirmed() {
		// Each start uses the trigger as stored, which is on by default. An unchecked confirmation
		// keeps the popup for the next start, while a checked one turns it off.
		for (boolean dontShow : new boolean[] { false, true }) {
			CompassActivity activity = Robolectric.setupActivity(CompassActivity.class);
			Intent popup = started(activity);
			assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
			PopupActivity dialog = Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
			((CheckBox) dialog.findViewById(R.id.check)).setChecked(dontShow);
			dialog.findViewById(R.id.confirm).performClick();
			assertTrue(dialog.isFinishing());
			idle(10); // the popup's END lets readings reach the screen again
			pose(20, UPRIGHT, EAST_UPRIGHT);
			assertTrue(text(activity, R.id.compass_dir).endsWith(" E"));
		}
		// After the checked confirmation, a new start launches nothing.
		assertNull(started(Robolectric.setupActivity(CompassActivity.class)));
	}

	@Test
	public void popupDrivesTheCompassUntilTheUserHasCalibrated() {
		// A controller, unlike setupActivity, lets the test pause the compass as a real popup
		// launch would.
		ActivityController<CompassActivity> compass = Robolectric.buildActivity(CompassActivity.class).setup();
		CompassActivity activity = compass.get();
		ActivityController<PopupActivity> popup = Robolectric.buildActivity(PopupActivity.class, started(activity));
		compass.pause();
		popup.setup();
		idle(10);
		// Sensor listeners follow the popup's lifecycle: registered while it is resumed, removed
		// when it pauses, and back after it resumes.
		assertFalse(sensors.getListeners().isEmpty());
		popup.pause();
		idle(10);
		assertTrue(sensors.getListeners().isEmpty());
		popup.resume();
		idle(10);

		// While the popup is up, readings only record the headings and tilts reached.
		pose(20, UPRIGHT, EAST_UPRIGHT);
		assertEquals("", text(activity, R.id.compass_dir));
		pose(20, FLAT, new float[] { -14, 14, -40 }); // heading 45°
		pose(20, FLAT, new float[] { 14, -14, -40 }); // heading -135°
		pose(20, new float[] { -4.9f, -4, 7 }, NORTH_FLAT); // tilted back and left
		pose(20, new float[] { 4.9f, 0, 8.5f }, NORTH_FLAT); // tilted right
		pose(20, UPRIGHT, NORTH_FLAT);
		// Upright alone is not enough to finish. The popup closes only once the upside-down pose
		// completes the set.
		assertFalse(popup.get().isFinishing());
		pose(20, new float[] { 0, -9.8f, 1 }, NORTH_FLAT); // upside down: all reached
		assertTrue(popup.get().isFinishing());
		// With the popup finishing, readings reach the compass again, and the east pose reads 73°
		// E.
		pose(20, UPRIGHT, EAST_UPRIGHT);
		assertEquals("73° E", text(activity, R.id.compass_dir));
	}

	@Test
	public void menuButtonOpensTheSideMenu() {
		CompassActivity activity = start(false);
		ListView list = activity.findViewById(R.id.listview_drawer);
		activity.findViewById(R.id.menu_button).performClick();
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// Robolectric draws no frames, so the slide is stepped as the frames would step it.
		for (int frame = 0; frame < 20; frame++) {
			idle(50);
			drawer.computeScroll();
		}
		// Twenty steps of 50 ms give the slide one simulated second to finish.
		assertTrue(drawer.isDrawerOpen(list));
		int[] labels = { R.string.camera_menu_on, R.string.applib_sidemenu_about_us_button,
				R.string.applib_sidemenu_share_button, R.string.applib_sidemenu_otherapps_button,
				R.string.applib_sidemenu_remove_ads_button };
		int[] icons = { R.drawable.applib_menu_green_camera, R.drawable.applib_menu_green_about_us,
				R.drawable.applib_menu_green_share, R.drawable.applib_menu_green_otherapps,
				R.drawable.applib_menu_green_shop };
		// Rows 0 to 4 in order are camera, about, share, other apps and remove ads, each with its
		// green icon as the left compound drawable.
		for (int n = 0; n < labels.length; n++) {
			assertEquals(app.getString(labels[n]), row(activity, n).getText().toString());
			assertEquals(icons[n], shadowOf(row(activity, n).getCompoundDrawables()[0]).getCreatedFromResId());
		}
	}

	@Test
	public void aboutDialogShowsTheVersion() {
		CompassActivity activity = start(false);
		// Row 1 opens the about dialog, which is checked as the latest dialog shown.
		row(activity, 1).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 1.0.1", ((TextView) about.findViewById(R.id.about_us_ver)).getText().toString());
	}

	@Test
	public void shareSendsTheStoreLink() {
		CompassActivity activity = start(false);
		// Row 2 calls share: the ACTION_SEND intent comes wrapped in a chooser, and its text ends
		// with the store details link for this package.
		row(activity, 2).performClick();
		Intent chooser = started(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
				"https://play.google.com/store/apps/details?id=com.rennenia.compass"));
	}

	@Test
	public void otherAppsOpensTheMakersStorePage() {
		CompassActivity activity = start(false);
		// Row 3 opens the developer page under the store address.
		row(activity, 3).performClick();
		assertViewing(activity, "https://play.google.com/store/apps/developer?id=Rennenia");
	}

	@Test
	public void removeAdsAnswersUnpaidAndAdsStay() {
		CompassActivity activity = start(false);
		// Row 4 asks Billing for remove_ads. purchase answers false, so buyAdblock shows the
		// purchase_failed toast.
		row(activity, 4).performClick();
		assertEquals(app.getString(R.string.applib_purchase_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void likeButtonOpensTheMakersPage() {
		CompassActivity activity = start(false);
		// The like button opens applib_like_url as a plain view intent.
		activity.findViewById(R.id.button_facebook).performClick();
		assertViewing(activity, app.getString(R.string.applib_like_url));
	}

	@Test
	public void startAsksForAnInterstitial() {
		start(false);
		// Billing.isPurchased answers false, so the start passes placement 1 to
		// Ads.showInterstitial, which logs one line beginning with that number.
		assertEquals(1, ShadowLog.getLogsForTag(Ads.TAG).size());
		assertTrue(ShadowLog.getLogsForTag(Ads.TAG).get(0).msg.startsWith("interstitial 1 "));
	}
}
