/*
 * Shows one picture scaled to fit 90% of the screen width and 80% of its height. For the owner
 * "myself" it decodes the local Uri synchronously in onCreate. Any other owner takes the guest
 * path, which downloads the picture by URL in an AsyncTask behind a progress dialog and also
 * offers saving. The bitmap field is shared by both paths, by savePicture and by the recycle in
 * onPause.
 */
package com.talvalor.wetok;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class PictureActivity extends Activity implements View.OnClickListener {

	private Context context;
	private ProgressDialog progressDialog;
	private DisplayMetrics metrics;
	/**
	 * Kept as a field so savePicture can compress it and onPause can recycle it.
	 */
	private Bitmap bitmap;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Extras must be present, and any owner other than "myself" takes the guest layout.
		if ("myself".equals(getIntent().getExtras().getString("owner"))) {

			setContentView(R.layout.activity_picture_myself);
			findViewById(R.id.btn_close_long).setOnClickListener(this);

			// For a 1080x1920 screen, the bounds are 1080*9/10 = 972 by 1920*4/5 = 1536, using
			// integer division.
			bitmap = CommonUtils.generateBitmap(this, Uri.parse(getIntent().getExtras().getString("pictureUri")), metrics.widthPixels * 9 / 10, metrics.heightPixels * 4 / 5);
			((ImageView) findViewById(R.id.picture_myself)).setImageBitmap(bitmap);

		} else {

			setContentView(R.layout.activity_picture_guest);
			findViewById(R.id.btn_save).setOnClickListener(this);
			findViewById(R.id.btn_close_short).setOnClickListener(this);
			// The background is removed while loading, and onPostExecute sets the bezel once the
			// picture is ready.
			findViewById(R.id.picture_guest).setBackgroundResource(0);
			new PictureDownloadAsyncTask().execute();

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The bitmap is recycled only when finishing, so a plain pause keeps it for display.
		if (isFinishing() && bitmap != null) {
			bitmap.recycle();
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btn_save:
			savePicture();
			break;
		case R.id.btn_close_short:
		case R.id.btn_close_long:
			finish();
			break;
		default:
			break;
		}
	}

	private void savePicture() {
		FileOutputStream out = null;

		try {
			String path = Environment.getExternalStorageDirectory() + File.separator + "wetok";
			File dir = new File(path);

			if (!dir.exists()) {
				dir.mkdir();
			}

			// Timestamped file in the wetok folder, compressed as JPEG at quality 80.
			File pictureFile = new File(dir, "wetok_" + CommonUtils.getYyyyMMddHHmmss() + ".jpg");
			out = new FileOutputStream(pictureFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

			Toast.makeText(this, "Downloading...", Toast.LENGTH_LONG).show();
			Toast.makeText(this, "Saving picture completed.", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, "Saving picture failed.", Toast.LENGTH_SHORT).show();
			Log.e("## savePicture", "Exception occured.", e);
		} finally {
			// The stream is flushed and closed even after a failed compress, and close errors are
			// only logged.
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception e) {
					Log.e("## savePicture", "Exception occured.", e);
				}
			}
		}
	}

	private class PictureDownloadAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(context);

			progressDialog.setMessage("Downloading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Runs off the UI thread with the same 90%/80% bounds, and the result is stored in the
			// field for onPostExecute.
			bitmap = CommonUtils.generateBitmap(getIntent().getExtras().getString("pictureUrl"),
					metrics.widthPixels * 9 / 10, metrics.heightPixels * 4 / 5);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// onPostExecute runs on the UI thread, so it can dismiss the dialog and set the image
			// view directly.
			progressDialog.dismiss();

			findViewById(R.id.picture_guest).setBackgroundResource(R.drawable.bezel);
			((ImageView) findViewById(R.id.picture_guest)).setImageBitmap(bitmap);

		}
	}

}
