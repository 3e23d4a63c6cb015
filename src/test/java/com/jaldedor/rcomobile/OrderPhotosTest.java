package com.jaldedor.rcomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jaldedor.rcomobile.common.ImageModel;
import com.jaldedor.rcomobile.services.SyncImagesService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import rcoserver.RcoServer;

/**
 * Order photos: CaptureMultiImg and SyncImagesService, against the stand-in server. The test
 * plays the camera app: it writes a JPEG to EXTRA_OUTPUT and answers RESULT_OK. Photos are decoded and
 * encoded for real (native graphics), so the sizes checked are those of the JPEGs stored and uploaded.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderPhotosTest extends ServerTest {

	@Test
	public void noPackageReasonOpensThePhotoScreenWhereCameraPhotosAreCompressedStoredAndShown() throws Exception {
		TestApp.loginAndOpen(server, "42", "1234");
		// 1013 asks for photos, inside its photo window: Done in the no-package reason dialog opens the screen.
		Activity detail = TestApp.start(new Intent("com.jaldedor.rcoMobileOrderDetail")
				.putExtra("OrderNo", "1013").putExtra("Type", 2)).get();
		TestApp.click(detail, R.id.notpickupreason);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(CaptureMultiImg.class.getName(), next.getComponent().getClassName());
		assertEquals("1013", next.getStringExtra("OrderNo"));

		Activity screen = TestApp.start(next).get();
		takePhoto(screen, 1632, 1224);
		takePhoto(screen, 600, 800);

		List<ImageModel> stored = stored("1013");
		assertEquals(2, stored.size());
		assertSize(816, 612, stored.get(0));   // scaled into the Compressor's bounds
		assertSize(600, 800, stored.get(1));   // already inside them
		assertEquals(816, ImageIO.read(new ByteArrayInputStream(storedBytes("1013").get(0))).getWidth());
		RecyclerView strip = screen.findViewById(R.id.gv_imgs);
		assertEquals(2, strip.getAdapter().getItemCount());
		for (int i = 0; i < 2; i++) {
			ImageView thumbnail = thumbnail(strip, i).findViewById(R.id.sv_imgview);
			assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
		}
	}

	@Test
	public void aPhotoThatReturnsToARebuiltScreenIsStoredToo() throws Exception {
		TestApp.loginAndOpen(server, "42", "1234");
		ActivityController<? extends Activity> photos = TestApp.start(new Intent(TestApp.app(), CaptureMultiImg.class).putExtra("OrderNo", "1013"));
		takePhoto(photos.get(), 1632, 1224);
		ShadowActivity.IntentForResult request = camera(photos.get(), 600, 800);
		// Android rebuilds the screen while the camera app has it covered. The build has no support customview
		// (AbsSavedState), which the strip's own saved state needs, so only the strip keeps no state here.
		photos.get().findViewById(R.id.gv_imgs).setSaveEnabled(false);
		photos.recreate();
		shadowOf(photos.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stored("1013").size() == 2;
			}
		});
		assertSize(600, 800, stored("1013").get(1));
	}

	@Test
	public void tappingAThumbnailShowsAndSelectsItAndDeleteRemovesIt() throws Exception {
		TestApp.loginAndOpen(server, "42", "1234");
		Activity screen = openPhotos("1013");
		takePhoto(screen, 1632, 1224);
		takePhoto(screen, 600, 800);
		ImageView full = screen.findViewById(R.id.img_OrderImage);
		RecyclerView strip = screen.findViewById(R.id.gv_imgs);

		tap(strip, 1);
		assertEquals(600, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());

		TestApp.click(screen, R.id.delete);
		List<ImageModel> left = stored("1013");
		assertEquals(1, left.size());
		assertSize(816, 612, left.get(0));
		assertEquals(1, strip.getAdapter().getItemCount());
		assertEquals(816, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void submitAsksForAPhotoThenUploadsTheOrdersPhotosAndDeletesThem() throws Exception {
		TestApp.loginAndOpen(server, "42", "1234");
		Activity screen = openPhotos("1013");
		TestApp.click(screen, R.id.submit);
		assertEquals("Please capture image before submit order", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		takePhoto(screen, 1632, 1224);
		takePhoto(screen, 600, 800);
		TestApp.click(screen, R.id.submit);

		assertTrue(screen.isFinishing());
		List<RcoServer.Image> uploaded = server.getImages("1013");
		assertEquals(2, uploaded.size());
		assertEquals("42", uploaded.get(0).getDriver());
		assertEquals(816, ImageIO.read(new ByteArrayInputStream(uploaded.get(0).getBytes())).getWidth());
		assertEquals(600, ImageIO.read(new ByteArrayInputStream(uploaded.get(1).getBytes())).getWidth());
		assertEquals(0, stored("1013").size());
	}

	@Test
	public void syncImagesServiceUploadsWhatAnOfflineSubmitLeftOnceTheServerAnswers() throws Exception {
		TestApp.loginAndOpen(server, "42", "1234");
		Activity screen = openPhotos("1011");
		takePhoto(screen, 1632, 1224);
		setOnline(false);
		TestApp.click(screen, R.id.submit);
		assertTrue(screen.isFinishing());
		assertEquals(1, stored("1011").size());
		assertEquals(0, server.getImages("1011").size());
		shadowOf(TestApp.app()).clearStartedServices();

		// Back online: another order's submit with no photo of its own still asks for one, and starts the service.
		setOnline(true);
		screen = openPhotos("1013");
		TestApp.click(screen, R.id.submit);
		assertEquals("Please capture image before submit order", ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(TestApp.app()).getNextStartedService();
		assertEquals(SyncImagesService.class.getName(), started.getComponent().getClassName());

		// The server does not answer: the photo stays for a later run.
		int port = server.getPort();
		server.stop();
		runService(started);
		assertEquals(1, stored("1011").size());

		server = RcoServer.start(port, Paths.get("stubs/server/rcoserver-data.xml"));
		runService(started);
		assertEquals(1, server.getImages("1011").size());
		assertEquals(0, stored("1011").size());
	}

	// ---- the host: the camera app, as far as the test plays it, and the device's media provider

	private static void takePhoto(Activity screen, int width, int height) throws Exception {
		final RecyclerView strip = screen.findViewById(R.id.gv_imgs);
		final int before = strip.getAdapter().getItemCount();
		ShadowActivity.IntentForResult request = camera(screen, width, height);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return strip.getAdapter().getItemCount() > before;
			}
		});
	}

	/** The driver's tap on the camera button, and the camera app's picture written where the screen asked. */
	private static ShadowActivity.IntentForResult camera(Activity screen, int width, int height) throws Exception {
		MediaFiles media = Robolectric.buildContentProvider(MediaFiles.class).create(MediaStore.AUTHORITY).get();
		ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(TestApp.app().getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(TestApp.app().getPackageManager()).addIntentFilterForActivity(camera, filter);
		TestApp.click(screen, R.id.open_camera);
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, width / 2, height / 2);
		g.dispose();
		assertTrue(ImageIO.write(picture, "jpg", media.file(output)));
		SystemClock.sleep(1000);   // the driver takes a second at least; a photo's time stamp is its key
		return request;
	}

	/**
	 * The device's media provider as far as a capture intent meets it: Android hands an app that targets
	 * SDK 25 a content URI for its file:// EXTRA_OUTPUT (MediaStore.scanFile), and the camera's write to
	 * that URI lands in the file. Robolectric has no media provider, so the camera could not be started.
	 */
	public static class MediaFiles extends ContentProvider {
		private final List<File> files = new ArrayList<File>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			files.add(new File(arg));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
			return out;
		}

		/** The file behind a content URI: what a write through the URI writes to. */
		File file(Uri uri) {
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Android's part in startService: it creates the service and hands it the intent; waits for its work. */
	private static void runService(Intent intent) throws Exception {
		final ServiceController<SyncImagesService> controller = Robolectric.buildService(SyncImagesService.class, intent)
				.create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(controller.get()).isStoppedBySelf();
			}
		});
		controller.destroy();
	}

	private static void setOnline(boolean online) {
		ConnectivityManager connectivity = TestApp.app().getSystemService(ConnectivityManager.class);
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				shadowOf(info).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			}
		}
	}

	// ---- helpers

	private static Activity openPhotos(String orderNo) throws Exception {
		return TestApp.start(new Intent(TestApp.app(), CaptureMultiImg.class).putExtra("OrderNo", orderNo)).get();
	}

	private static List<ImageModel> stored(String orderNo) {
		rcoMobileDBHelper helper = new rcoMobileDBHelper(TestApp.app());
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			return helper.getOrderRecords(db, orderNo);
		} finally {
			db.close();
		}
	}

	/** The image bytes stored with each of the order's photos. */
	private static List<byte[]> storedBytes(String orderNo) {
		SQLiteDatabase db = new rcoMobileDBHelper(TestApp.app()).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT OrderImage FROM OrderImages WHERE OrderNo = ?", new String[] {orderNo});
		List<byte[]> bytes = new ArrayList<byte[]>();
		while (c.moveToNext()) {
			bytes.add(c.getBlob(0));
		}
		c.close();
		db.close();
		return bytes;
	}

	private static void assertSize(int width, int height, ImageModel image) throws Exception {
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(Base64.decode(image.getimagePath(), Base64.DEFAULT)));
		assertEquals(width + "x" + height, jpeg.getWidth() + "x" + jpeg.getHeight());
	}

	private static View thumbnail(RecyclerView strip, int position) {
		TestApp.idle();
		return strip.findViewHolderForAdapterPosition(position).itemView;
	}

	/** A finger's tap on the thumbnail at this position: down, then up at its middle. */
	private static void tap(RecyclerView strip, int position) {
		View child = thumbnail(strip, position);
		float x = (child.getLeft() + child.getRight()) / 2f;
		float y = (child.getTop() + child.getBottom()) / 2f;
		long now = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestApp.idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			TestApp.idle();
		}
	}
}
