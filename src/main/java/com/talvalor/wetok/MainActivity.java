/*
 * Runs the chat screen: a ListView shows wetokArrList through TokAdapter, and a TokManager built
 * on the same adapter and screen size finds a partner and sends messages and pictures. Tapping a
 * row opens PictureActivity with either the local Uri of the user's own picture or the URL of a
 * guest picture. The picture button opens a two-item dialog: an album pick (request 0) or a camera
 * capture into a timestamped file (request 1). Both end in onActivityResult passing a Uri to
 * sendPicture. onResume and onPause switch the manager's running flag, and leaving through back,
 * home or finishing calls unbind and then exit.
 */
package com.talvalor.wetok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * The list handed to the adapter; the item-click handler looks up rows by position directly in
	 * this list.
	 */
	private ArrayList<Tok> wetokArrList;
	private TokAdapter tokAdapter;
	private TokManager tokManager;
	private InputMethodManager inputMethodManager;
	private EditText editText;
	/**
	 * Set just before the camera starts, because the capture result arrives later in
	 * onActivityResult.
	 */
	private Uri pictureUri;
	/**
	 * The picture-source dialog, built once in onCreate and shown again on each picture-button
	 * tap.
	 */
	private Dialog dialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		wetokArrList = new ArrayList<Tok>();
		tokAdapter = new TokAdapter(this, wetokArrList, getAssets(), metrics.widthPixels);

		// The adapter and the manager both get the screen width in pixels; the manager also gets
		// the height.
		tokManager = new TokManager(this, tokAdapter, metrics.widthPixels, metrics.heightPixels);

		ListView listView = (ListView) findViewById(R.id.main_body);
		// A cache color hint of 0, no divider, a transparent selector and no fading edge leave
		// only the rows' own drawing visible.
		listView.setCacheColorHint(0);
		listView.setDividerHeight(0);
		listView.setSelector(android.R.color.transparent);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setAdapter(tokAdapter);

		// TODO: To show large scale picture 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View parent, int position, long id) {

				Tok wetok = wetokArrList.get(position);

				if (wetok != null) {

					// A "myself" row needs a non-empty pictureUri, and a "guest" row needs a
					// pictureUrl that isNotEmpty. Any other owner, or a row without a picture,
					// does nothing on tap.
					if ("myself".equals(wetok.getOwner()) && wetok.getPictureUri() != null && wetok.getPictureUri().toString().length() > 0) {

						Intent intent = new Intent(MainActivity.this, PictureActivity.class);
						intent.putExtra("owner", "myself");
						intent.putExtra("pictureUri", wetok.getPictureUri().toString());
						startActivity(intent);
					} else if ("guest".equals(wetok.getOwner()) && CommonUtils.isNotEmpty(wetok.getPictureUrl())) {

						Intent intent = new Intent(MainActivity.this, PictureActivity.class);
						intent.putExtra("owner", "guest");
						intent.putExtra("pictureUrl", wetok.getPictureUrl());
						startActivity(intent);
					}
				}
			}
		});

		// TODO: To send message, picture or 'find the new guest'
		editText = (EditText) findViewById(R.id.main_editText);
		findViewById(R.id.main_button_find).setOnClickListener(this);
		findViewById(R.id.main_button_picture).setOnClickListener(this);
		findViewById(R.id.main_button_enter).setOnClickListener(this);
		findViewById(R.id.main_button_home).setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(new String[] { "Select from album", "Taking a picture" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				switch (whichButton) {
				case 0:
					// Opens a picker over the external image store; the chosen image's Uri comes
					// back as request 0.
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("vnd.android.cursor.dir/image");
					intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 0);
					break;

				case 1:

					// mkdir makes only the last directory level, under the external storage root.
					String path = Environment.getExternalStorageDirectory() + File.separator + "wetok";
					File dir = new File(path);

					if (!dir.exists()) {
						dir.mkdir();
					}

					// The timestamp from CommonUtils.getYyyyMMddHHmmss makes each capture a new
					// file in the wetok folder.
					File file = new File(path, "wetok_" + CommonUtils.getYyyyMMddHHmmss() + ".jpg");
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					pictureUri = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
					startActivityForResult(intent, 1);
					break;

				default:
					break;
				}
			}
		});
		dialog = builder.create();

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The running flag is true only while the screen is resumed.
		tokManager.setIsOnRunning(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		tokManager.setIsOnRunning(false);

		// Only a real finish releases the manager; a pause to show PictureActivity or the camera
		// keeps it bound.
		if (isFinishing()) {
			tokManager.unbind();
			tokManager.exit();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for both requests.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				// For an album pick, the picker's data Uri is the chosen image.
				tokManager.sendPicture(data.getData());
				break;
			case 1:

				// When EXTRA_OUTPUT is used, a camera may return no data Uri: the picture is then in
				// the pictureUri file. Only without it (a recreated screen) a toast shows instead.
				if (data != null && data.getData() != null) {
					tokManager.sendPicture(data.getData());
				} else if (pictureUri != null) {
					tokManager.sendPicture(pictureUri);
				} else {
					Toast.makeText(this, "Camera is unsupported\nPlease select from album", Toast.LENGTH_LONG).show();
				}

				break;
			default:
				break;
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

		// Back is consumed by returning true. The activity finishes only after "Yes", which
		// unbinds and exits the manager first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setMessage("Do you want to go home menu?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					tokManager.unbind();
					tokManager.exit();
					finish();
				}
			}).setNegativeButton("No", null).show();
			return true;
		} else {
			return super.onKeyDown(keyCode, keyEvent);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.main_button_home:

			// Same confirmation as the back key.
			new AlertDialog.Builder(this).setMessage("Do you want to go home menu?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					tokManager.unbind();
					tokManager.exit();
					finish();
				}
			}).setNegativeButton("No", null).show();
			break;
		case R.id.main_button_find:

			new AlertDialog.Builder(this).setMessage("Do you want to find the new guest?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					// TODO: Hiding an input keyboard    
					inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

					// The keyboard is hidden before the manager's status is compared with
					// TokManager.TALKING.
					if (tokManager.getStatus() == TokManager.TALKING) {

						// TODO: Leaving from a room
						tokManager.clean();
					}
					// When already in a room (TALKING), clean() runs first, so bind() starts a
					// fresh search.
					tokManager.bind();
				}
			}).setNegativeButton("No", null).show();
			break;
		case R.id.main_button_picture:

			// Reuses the album/camera dialog built in onCreate.
			dialog.show();
			break;
		case R.id.main_button_enter:

			// Text is sent only when isNotEmpty accepts it, and the field is cleared only after a
			// send.
			String message = editText.getText().toString();

			if (CommonUtils.isNotEmpty(message)) {
				tokManager.sendMessage(message);
				editText.setText("");
			}

		default:
			break;
		}
	}
}
