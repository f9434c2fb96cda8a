/*
 * Static helpers shared by the app: emptiness checks for strings, an OK dialog, timestamps, a
 * rough distance between two coordinate strings, and picture handling. Pictures travel as Base64
 * JPEG text: bitmapToString loads a content Uri through generateBitmap, which downsamples, scales
 * and rotates it by the media provider's orientation, then compresses and encodes it.
 * stringToBitmap reverses the encoding, and the URL overload of generateBitmap downloads such
 * text, decodes it and scales it by the same rules. Each overload picks a sizing mode by passing
 * zero for the limits it does not use: a nonzero maxSide caps the longer side, otherwise maxWidth
 * and maxHeight form a box.
 */
package com.talvalor.wetok;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CommonUtils {
	
	public final static String API_KEY_FOR_BROWSER	= "YOUR_API_KEY";
	// The matching server; the system property wetok.server points the app at another one.
	public final static String SERVER				= System.getProperty("wetok.server", "http://www.server.example");
	/**
	 * Endpoint URLs are concatenated once, when the class is initialised, so the wetok.server
	 * property must be set before CommonUtils is first used.
	 */
	public final static String BIND_WETOK			= SERVER + "/bindWetokNew.do";
	public final static String PICTURE_WETOK		= SERVER + "/pictureWetok.do";
	public final static String DELETE_WETOK			= SERVER + "/deleteWetok.do";
	public final static String SENDER_ID			= "YOUR_SENDER_ID";
	
	public static boolean isEmpty(String value)
	{
		if(value == null || value.length() == 0)
			return true;
		else
			return false;
	}
	
	public static boolean isNotEmpty(String value)
	{
		if(value != null && value.length() != 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Null and the empty string both yield the default; a whitespace-only value is returned
	 * unchanged.
	 */
	public static String defaultIfEmpty(String value, String defaultValue)
	{
		if(value == null || value.length() == 0)
			return defaultValue;
		else
			return value;
	}
	
	/**
	 * The dialog cannot be cancelled, so only OK dismisses it; pressing OK records RESULT_OK on
	 * the activity but leaves it open.
	 */
	public static void showDialog(final Activity activity, String message)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				activity.setResult(Activity.RESULT_OK);
			}
		});
		builder.create();
		builder.show();
	}
	
	public static String getHHmm()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		return dateFormat.format(Calendar.getInstance().getTime());
	}
	
	/**
	 * Fourteen digits in the default time zone, so values sort in time order as plain text.
	 */
	public static String getYyyyMMddHHmmss()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return dateFormat.format(Calendar.getInstance().getTime());
	}
	
	/**
	 * Uses a flat approximation: degree differences times 100000 and fixed factors, then
	 * Pythagoras, truncated to a whole number. An empty coordinate gives "inactive GPS"; a
	 * non-numeric one makes parseDouble throw.
	 */
	public static String getDistance(String latitudeString1, String longitudeString1, String latitudeString2, String longitudeString2)
	{
		if(isEmpty(latitudeString1) || isEmpty(longitudeString1) || isEmpty(latitudeString2) || isEmpty(longitudeString2))
			return "inactive GPS";
		else
		{
			double latitude1 = Double.parseDouble(latitudeString1);
			double longitude1 = Double.parseDouble(longitudeString1);
			double latitude2 = Double.parseDouble(latitudeString2);
			double longitude2 = Double.parseDouble(longitudeString2);
			
			double w = (latitude1 - latitude2) * 100000 * 1.11;
			double h = (longitude1 - longitude2) * 100000 * 0.884;
			
			String distanceString = String.valueOf((int) Math.sqrt(w * w + h * h));
			
			// Under 1000 the value is printed as metres. Otherwise the last three digits become
			// the fraction: 5000 gives "5.000km", and 12345678 gives "12,345.678km" because
			// dfForInt groups the kilometre part.
			if(distanceString.length() < 4)
				return distanceString + "m";
			else
				return CommonUtils.dfForInt(Integer.parseInt(distanceString.substring(0, distanceString.length() - 3))) + "." + distanceString.substring(distanceString.length() - 3) + "km";
		}
	}
	
	/**
	 * Uses maxSide mode, returns null when the picture cannot be loaded, and recycles the bitmap
	 * after compressing it at JPEG quality 80.
	 */
	public static String bitmapToString(Context context, Uri pictureUri, int maxSide)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
		Bitmap pictureBitmap = generateBitmap(context, pictureUri, maxSide);
		
		if(pictureBitmap == null)
			return null;
		
        pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        pictureBitmap.recycle();
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
	}
	
	public static Bitmap stringToBitmap(String pictureString)
	{
		if(isEmpty(pictureString))
			return null;
		else
		{
			byte[] pictureByteArray = Base64.decode(pictureString, Base64.DEFAULT);
			// Base64.DEFAULT accepts the line breaks that encodeToString inserts; bytes that are
			// not an image give a null bitmap.
			return BitmapFactory.decodeByteArray(pictureByteArray, 0, pictureByteArray.length);
		}
	}
	
	public static String dfForInt(int paramNumber)
    {
    	// Groups thousands using the default locale's separator, e.g. 12345 becomes "12,345" where
    	// that separator is a comma.
    	DecimalFormat df = new DecimalFormat("###,###,###");
    	return df.format(paramNumber);
    }

	public static Bitmap generateBitmap(Context context, Uri uri, int maxSide)
	{
		return generateBitmap(context, uri, maxSide, 0, 0);
	}
	
	public static Bitmap generateBitmap(Context context, Uri uri, int maxWidth, int maxHeight)
	{
		return generateBitmap(context, uri, 0, maxWidth, maxHeight);
	}
	
	/**
	 * Reads the Uri twice. The first pass decodes only the bounds; the orientation is then
	 * queried, the target size worked out, and a subsampled decode is followed by an exact scale
	 * and, if needed, a rotation.
	 */
	public static Bitmap generateBitmap(Context context, Uri uri, int maxSide, int maxWidth, int maxHeight)
	{
		float width		= 0;
		float height	= 0;
		float targetWidth		= 0;
		float targetHeight		= 0;
		int inSampleSize		= 1;
		float rotateCenterWidth		= 0;
		float rotateCenterHeight	= 0;

		InputStream isForRatio = null;
		InputStream isForBitmap = null;
		Bitmap resizedBitmap = null;

		try {
			BitmapFactory.Options optionForRatio = new BitmapFactory.Options();
			optionForRatio.inJustDecodeBounds = true;

			isForRatio = context.getContentResolver().openInputStream(uri);

			BitmapFactory.decodeStream(isForRatio, null, optionForRatio);

			int orientation = 0;
			
			width	= optionForRatio.outWidth;
			height	= optionForRatio.outHeight;
			
			// Rotation in degrees as recorded by the media provider
			Cursor cursor = context.getContentResolver().query(uri, new String[]{ "orientation" }, null, null, null);
			
			// A file Uri (a camera's output file) has no provider, so no cursor
			if(cursor != null)
			{
				if(cursor.getCount() == 1)
				{
					cursor.moveToFirst();
					orientation = cursor.getInt(0);
				}
				cursor.close();
			}
			
			// Box mode needs positive maxWidth and maxHeight. It always sets one side to a box
			// edge, so small pictures are scaled up as well as down.
			if(maxSide == 0)
			{
				float scale = (float)maxHeight / maxWidth;
				float ratio = 0;
	
				// Picture is stored sideways: fit its width to the screen height
				if(orientation != 0 && orientation != 180)
				{
					ratio = width / height;

					if(height < width)
					{
						if(ratio > scale)
						{
							targetWidth = maxHeight;
							targetHeight = (int)(targetWidth / ratio);
						}
						else
						{
							targetHeight = maxWidth;
							targetWidth = (int)(targetHeight * ratio);
						}
					}
					else
					{
						targetHeight = maxWidth;
						targetWidth = (int)(targetHeight * ratio);
					}
				}
				else
				{
					// With a 3000x4000 picture and a 720x1280 box, ratio 1.33 does not exceed
					// scale 1.78, so the width is bound: 720x960.
					ratio = height / width;

					if(height > width)
					{
						if(ratio > scale)
						{
							targetHeight = maxHeight;
							targetWidth = (int)(targetHeight / ratio);
						}
						else
						{
							targetWidth = maxWidth;
							targetHeight = (int)(targetWidth * ratio);
						}
					}
					else
					{
						targetWidth = maxWidth;
						targetHeight = (int)(targetWidth * ratio);
					}
				}
			}
			else
			{
				// maxSide mode only shrinks. With 4000x3000 and maxSide 800, the result is
				// 800x600; pictures already within the limit keep their size.
				if (width > maxSide || height > maxSide)
				{
					if (height > width)
					{
						targetHeight = maxSide;
						targetWidth = (int)(width * (maxSide / height));
					}
					else if (height < width)
					{
						targetWidth = maxSide;
						targetHeight = (int)(height * (maxSide / width));
					}
					else
					{
						targetWidth = maxSide;
						targetHeight = maxSide;
					}
				}
				else
				{
					targetWidth = width;
					targetHeight = height;
				}
			}

			// Decode a subsampled image first to save memory before the exact scaling
			if (height > targetHeight || width > targetWidth)
			{

				// The ratio is taken on the shorter side. For 4000x3000 down to 800x600, it is
				// round(3000/600)=5, which BitmapFactory rounds down to 4, decoding 1000x750
				// before the exact scale.
				if (width > height)
					inSampleSize = Math.round(height / targetHeight);
				else
					inSampleSize = Math.round(width / targetWidth);
			}

			BitmapFactory.Options optionForBitmap = new BitmapFactory.Options();
			optionForBitmap.inSampleSize = inSampleSize;

			// The stream is opened again because the bounds-only decode has already consumed the
			// first one.
			isForBitmap = context.getContentResolver().openInputStream(uri);

			Bitmap bitmap			= BitmapFactory.decodeStream(isForBitmap, null, optionForBitmap);
			resizedBitmap			= Bitmap.createScaledBitmap(bitmap, (int) targetWidth, (int) targetHeight, true);

			// Scaling to the same size hands back the same bitmap
			if(resizedBitmap != bitmap)
				bitmap.recycle();
			
			
			// Zero or negative orientation is treated as upright and returned as it is.
			if(orientation <= 0)
				return resizedBitmap;
			else
			{
				Matrix rotateMatrix = new Matrix();
				
				// The rotation turns about the centre, and createBitmap fits the output to the
				// rotated bounds, so 90 and 270 swap width and height.
				rotateCenterWidth	= resizedBitmap.getWidth() / 2.0F;
				rotateCenterHeight	= resizedBitmap.getHeight() / 2.0F;
				
				rotateMatrix.setRotate(orientation, rotateCenterWidth, rotateCenterHeight);
				
				Bitmap rotatedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, (int) targetWidth, (int) targetHeight, rotateMatrix, true);
				
				if(resizedBitmap != rotatedBitmap)
				{
					resizedBitmap.recycle();
					return rotatedBitmap;
				}
				else
					return resizedBitmap;
			}
		} catch (OutOfMemoryError e) {
			Log.e("## generateBitmap", "OutOfMemoryError occured.", e);
			return resizedBitmap;
		} catch (Exception e) {
			Log.e("## generateBitmap", "Exception occured.", e);
			return resizedBitmap;
		} finally {
			// Each stream is closed in its own try, so a failed close does not keep the other one
			// open.
			try {
				if (isForRatio != null)
					isForRatio.close();
			} catch (IOException e) {
				Log.e("## generateBitmap", "Exception occured.", e);
			}

			try {
				if (isForBitmap != null)
					isForBitmap.close();
			} catch (IOException e) {
				Log.e("## generateBitmap", "Exception occured.", e);
			}
		}
	}
	
	public static Bitmap generateBitmap(String url, int maxSide)
	{
		return generateBitmap(url, maxSide, 0, 0);
	}
	
	public static Bitmap generateBitmap(String url, int maxWidth, int maxHeight)
	{
		return generateBitmap(url, 0, maxWidth, maxHeight);
	}
	
	/**
	 * Unlike the Uri version, this one reads the whole body into memory without subsampling and
	 * ignores orientation; any exception yields null.
	 */
	public static Bitmap generateBitmap(String url, int maxSide, int maxWidth, int maxHeight)
	{
		float width		= 0;
		float height	= 0;
		
		float targetWidth		= 0;
		float targetHeight		= 0;
		
		InputStream is = null;
		
		try
		{
			URLConnection connection = new URL(url).openConnection();
			connection.connect();
			
			// The response body is the Base64-encoded picture
			is = connection.getInputStream();
			// A failed read gives a null string, which stringToBitmap treats as empty and turns
			// into a null bitmap.
			Bitmap downloadedBitmap = stringToBitmap(inputStreamToString(is));
			
			if(downloadedBitmap == null)
				return null;
			else
			{
				width = downloadedBitmap.getWidth();
				height = downloadedBitmap.getHeight();
				
				if(maxSide == 0)
				{
					float scale = (float)maxHeight / maxWidth;
					float ratio = 0;
		
					ratio = height / width;

					if(height > width)
					{
						if(ratio > scale)
						{
							targetHeight = maxHeight;
							targetWidth = (int)(targetHeight / ratio);
						}
						else
						{
							targetWidth = maxWidth;
							targetHeight = (int)(targetWidth * ratio);
						}
					}
					else
					{
						targetWidth = maxWidth;
						targetHeight = (int)(targetWidth * ratio);
					}
				}
				else
				{
					if(width > maxSide || height > maxSide)
					{
						if(height > width)
						{
							targetHeight = maxSide;
							targetWidth = (int)(width * (maxSide / height));
						}
						else if(height < width)
						{
							targetWidth = maxSide;
							targetHeight = (int)(height * (maxSide / width));
						}
						else
						{
							targetWidth = maxSide;
							targetHeight = maxSide;
						}
					}
					else
					{
						targetWidth = width;
						targetHeight = height;
					}
				}
				
				Bitmap resizedBitmap	= Bitmap.createScaledBitmap(downloadedBitmap, (int) targetWidth, (int) targetHeight, true);
				
				// Scaling to the same size hands back the same bitmap
				if(resizedBitmap != downloadedBitmap)
					downloadedBitmap.recycle();
	
				return resizedBitmap;
			}
		} catch(Exception e) {
			Log.e("## generateBitmap", "Exception occured.", e);
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				Log.e("## generateBitmap", "Exception occured.", e);
			}
		}
	}
	
	/**
	 * Reads 1024-byte chunks until end of stream and decodes them as UTF-8. It gives "" for a null
	 * stream and null if reading fails, and it leaves the input stream open for the caller to
	 * close.
	 */
	public static String inputStreamToString(InputStream inputStream)
	{
		if(inputStream == null)
			return "";
		else
		{
			String target = null;
			ByteArrayOutputStream output = null;
			
			try
			{
				byte[] buffer = new byte[1024];
				output = new ByteArrayOutputStream(1024);
				
				while(true)
				{
					int bytesRead = inputStream.read(buffer);
					
					if(bytesRead == -1)
						break;
					else
						output.write(buffer, 0, bytesRead);
				}
				
				target = new String(output.toByteArray(), 0, output.size(), "UTF-8");
			}
			catch(Exception e)
			{
				Log.e("## inputStreamToString", "Exception occured.", e);
			}
			finally
			{
				try
				{
					if(output != null)
						output.close();
				}
				catch(Exception e)
				{
					Log.e("## inputStreamToString", "Exception occured.", e);
				}
			}
			
			return target;
		}
	}
}
