package com.talvalor.wetok;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One line of the chat list. owner is "server", "notice", "myself" or "guest"; type is "message"
 * or "picture". My pictures keep their local Uri, a guest's its URL and the downloaded bitmap.
 */
public class Tok {

	private String owner;
	private String type;
	private String time;
	private String message;
	private Uri pictureUri;
	private String pictureUrl;
	private Bitmap bitmap;

	/**
	 * A text line, so the picture fields stay null.
	 */
	public Tok(String owner, String type, String time, String message) {
		this.owner = owner;
		this.type = type;
		this.time = time;
		this.message = message;
	}

	/**
	 * My picture keeps only its Uri, and TokAdapter decodes it again each time the row is drawn.
	 */
	public Tok(String owner, String type, String time, Uri pictureUri) {
		this.owner = owner;
		this.type = type;
		this.time = time;
		this.pictureUri = pictureUri;
	}

	/**
	 * A guest's picture keeps the URL it came from and the bitmap already downloaded. Its message
	 * stays null.
	 */
	public Tok(String owner, String type, String time, String pictureUrl, Bitmap bitmap) {
		this.owner = owner;
		this.type = type;
		this.time = time;
		this.pictureUrl = pictureUrl;
		this.bitmap = bitmap;
	}

	public String getOwner() {
		return owner;
	}

	public String getType() {
		return type;
	}

	public String getTime() {
		return time;
	}

	public String getMessage() {
		return message;
	}

	public Uri getPictureUri() {
		return pictureUri;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
