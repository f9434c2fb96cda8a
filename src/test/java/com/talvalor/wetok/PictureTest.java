/*
 * Sends and receives pictures through the chat: before each test a media content provider and a
 * 400 x 300 PNG stream are set up for two content Uris. Tests pick from the album or capture with
 * the camera and read what the guest receives, let the guest send pictures through
 * /pictureWetok.do, and open PictureActivity on a tapped row. The static scanned field is shared
 * between MediaProvider.call and the camera test. Native graphics make the decoding and scaling
 * real.
 */
package com.talvalor.wetok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Native graphics, as on a phone: a bitmap scaled to its own size is the same bitmap. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest extends AppTest {

	/**
	 * Both Uris serve the same PNG bytes.
	 */
	private static final Uri ALBUM_PICTURE = Uri.parse("content://media/external/images/media/7");
	private static final Uri CAMERA_PICTURE = Uri.parse("content://media/external/images/media/8");
	/**
	 * Static because Robolectric creates the provider, not the test, so the path it gets must be
	 * read from here.
	 */
	private static String scanned;
	private byte[] png;

	/** The album, played with Robolectric: the media provider gives a 400 x 300 picture, stored upright. */
	@Before
	public void album() throws Exception {
		// A new PNG is built for each test and read afresh by each stream.
		png = png(400, 300);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		for (Uri picture : new Uri[] { ALBUM_PICTURE, CAMERA_PICTURE }) {
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picture,
					() -> new ByteArrayInputStream(png));
		}
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black; ImageIO encodes it as PNG.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Pictures' orientation is 0; its scanner, which a camera intent calls for its file, gives CAMERA_PICTURE. */
	public static class MediaProvider extends ContentProvider {

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Any query gets one row holding 0, which fits a one-column projection.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { 0 });
			return cursor;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			// Records the file path it is called with, which the camera test checks, and answers
			// with CAMERA_PICTURE under EXTRA_STREAM.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, CAMERA_PICTURE);
			return out;
		}

		public String getType(Uri uri) {
			// Every Uri is typed image/png.
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Chooses an item of the picture button's dialog and returns what it asks for. */
	private static IntentForResult choose(MainActivity app, int item) {
		click(app, R.id.main_button_picture);
		// Item 0 of the dialog is the album, item 1 the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(app).getNextStartedActivityForResult();
	}

	private static void pickFromAlbum(MainActivity app) {
		IntentForResult pick = choose(app, 0);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Delivers a result as if the album returned ALBUM_PICTURE.
		shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ALBUM_PICTURE));
	}

	/** The guest sends the app a picture; the chat list shows it as its last row. */
	private Bitmap guestSendsPicture(Guest guest, byte[] picture) throws Exception {
		// The previous last tok is kept so a new one can be told apart by identity.
		Tok before = lastTok();
		// Base64 holds +, / and =, so it is URL-encoded for the form.
		Guest.post("/pictureWetok.do", "gcmId=" + guest.id + "&guestGcmId=" + guest.peer + "&pictureString="
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(picture), "UTF-8"));
		waitFor(() -> lastTok() != before && "picture".equals(lastTok().getType()));
		return ((BitmapDrawable) ((ImageView) lastRowView().findViewById(R.id.tok_picture)).getDrawable()).getBitmap();
	}

	/** Taps the last row of the chat list and returns the screen it asks for. */
	private Intent tapLastRow() {
		ListView list = (ListView) chat.get().findViewById(R.id.main_body);
		int last = list.getAdapter().getCount() - 1;
		// Position and id are both the last index.
		list.performItemClick(lastRowView(), last, last);
		return shadowOf(chat.get()).getNextStartedActivity();
	}

	private static Bitmap shown(Activity activity, int id) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void albumPictureGoesToTheGuest() throws Exception {
		MainActivity app = join();
		pickFromAlbum(app);
		// Without a guest the picture is not sent.
		assertEquals("There is no guest,\nLooking for a guest...", lastRow());

		Guest guest = guestCame();
		pickFromAlbum(app);
		assertEquals(ALBUM_PICTURE, lastTok().getPictureUri());
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) lastRowView().findViewById(R.id.tok_picture)).getDrawable()).getBitmap();
		// The row shows my picture decoded to a third of the screen width.
		assertEquals(app.getResources().getDisplayMetrics().widthPixels / 3, thumbnail.getWidth());

		String url = guest.receive(10000).get(0).get("value");
		// The push value is a URL; its body decodes to the full 400 x 300 picture.
		Bitmap received = CommonUtils.stringToBitmap(Guest.read(Guest.open(url, 10000)));
		assertEquals(400, received.getWidth());
		assertEquals(300, received.getHeight());
	}

	@Test
	public void cameraPictureIsSentFromTheResultOrItsFile() throws Exception {
		MainActivity app = join();
		Guest guest = guestCame();
		IntentForResult capture = choose(app, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(CAMERA_PICTURE, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The path is the file named wetok_ plus 14 digits and .jpg under the wetok folder of
		// external storage; scanned is the failure message.
		assertTrue(scanned, scanned.matches(Pattern.quote(Environment.getExternalStorageDirectory() + "/wetok/wetok_") + "\\d{14}\\.jpg"));
		assertTrue(new File(scanned).exists());

		shadowOf(app).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(CAMERA_PICTURE));
		assertEquals("picture", guest.receive(10000).get(0).get("key"));

		// A camera that returns no data Uri writes the file that the app asked for, or nothing
		shadowOf(app).receiveResult(capture.intent, Activity.RESULT_OK, null);
		// With no data Uri and a file not yet holding a picture, sending fails.
		assertEquals("Sending picture fail.", lastRow());
		// Once the file holds the PNG, a result without data sends the file's Uri.
		Files.write(new File(scanned).toPath(), png);
		shadowOf(app).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(new File(scanned)), lastTok().getPictureUri());
		assertEquals("picture", guest.receive(10000).get(0).get("key"));
	}

	@Test
	public void guestPictureIsDownloadedOrToldLost() throws Exception {
		MainActivity app = join();
		Guest guest = guestCame();
		// A URL with no picture behind it makes the app report the loss.
		guest.send("picture", Guest.SERVER + "/picture/none");
		waitForRow("Sorry.. Guest sent a picture,\nBut did not receive.");

		// Wider pictures are scaled down to a third of the screen width and narrower ones kept:
		// with a 480-pixel screen, third is 160, a 640 x 80 picture shows 160 wide and a 154 x 80
		// one 154.
		int third = app.getResources().getDisplayMetrics().widthPixels / 3;
		Bitmap wide = guestSendsPicture(guest, png(third * 4, third / 2));
		assertEquals("guest", lastTok().getOwner());
		assertEquals(third, wide.getWidth());
		Bitmap small = guestSendsPicture(guest, png(third - 6, third / 2));
		assertEquals(third - 6, small.getWidth());
		// The unscaled bitmap is shown as it came and is not recycled.
		assertFalse(small.isRecycled());
	}

	@Test
	public void myPictureOpensFittedToTheScreen() throws Exception {
		MainActivity app = join();
		guestCame();
		pickFromAlbum(app);
		Intent view = tapLastRow();
		assertEquals("myself", view.getStringExtra("owner"));

		PictureActivity picture = Robolectric.buildActivity(PictureActivity.class, view).setup().get();
		// The picture fills 9/10 of the screen width, keeping its 4:3 shape: with 432 pixels wide,
		// the height is 432 × 3 / 4 = 324.
		int width = picture.getResources().getDisplayMetrics().widthPixels * 9 / 10;
		assertEquals(width, shown(picture, R.id.picture_myself).getWidth());
		assertEquals(width * 3 / 4, shown(picture, R.id.picture_myself).getHeight());
		click(picture, R.id.btn_close_long);
		assertTrue(picture.isFinishing());
	}

	@Test
	public void guestPictureOpensAndSaves() throws Exception {
		join();
		guestSendsPicture(guestCame(), png);
		Intent view = tapLastRow();
		assertEquals("guest", view.getStringExtra("owner"));

		final PictureActivity picture = Robolectric.buildActivity(PictureActivity.class, view).setup().get();
		// The guest's picture is loaded asynchronously, so the test waits for a drawable.
		waitFor(() -> ((ImageView) picture.findViewById(R.id.picture_guest)).getDrawable() != null);
		assertEquals(picture.getResources().getDisplayMetrics().widthPixels * 9 / 10, shown(picture, R.id.picture_guest).getWidth());
		assertNotNull(picture.findViewById(R.id.picture_guest).getBackground());

		click(picture, R.id.btn_save);
		assertEquals("Saving picture completed.", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "wetok").listFiles();
		// Saving writes exactly one non-empty file named wetok_ plus 14 digits and .jpg.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("wetok_\\d{14}\\.jpg") && saved[0].length() > 0);
		click(picture, R.id.btn_close_short);
		assertTrue(picture.isFinishing());
	}
}
