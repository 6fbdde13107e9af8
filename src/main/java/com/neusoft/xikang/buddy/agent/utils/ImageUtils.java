/*
 * Lists, orders and shrinks the image files of a folder for sending to the watch. getImageList and
 * sortFileListDesc share the static mFileList and must be called in that order. Both are
 * synchronized on the class, so a sort never sees a list that is still being built. getImage works
 * on one path and reads no shared state.
 */
package com.neusoft.xikang.buddy.agent.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The pictures of the camera folder for the watch: getImageList(path) reads the folder's image
 * files, sortFileListDesc() then gives their paths newest first, and getImage(path, ctx) gives
 * one picture scaled down for the watch as JPEG bytes.
 */
public class ImageUtils {
	private static final String TAG = "ImageUtils";

	/** Largest width and height of a picture sent to the watch, in pixels. */
	private static final int WATCH_IMAGE_SIZE = 240;

	private static final int JPEG_QUALITY = 80;

	/**
	 * Replaced on each getImageList call, so sortFileListDesc reflects only the latest folder
	 * read; the list is empty until the first call.
	 */
	private static List<File> mFileList = new ArrayList<File>();

	/**
	 * Keeps the image files (jpg, jpeg, png) of the folder for sortFileListDesc.
	 */
	public static synchronized void getImageList(String folderPath) {
		mFileList = new ArrayList<File>();
		File[] files = new File(folderPath).listFiles();
		// A folder that is missing or cannot be listed leaves the list empty.
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Lower-casing lets the extension test accept .JPG and .Png alike.
			String name = file.getName().toLowerCase();
			if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
				mFileList.add(file);
			}
		}
	}

	/**
	 * The paths of the files read by getImageList, newest first (by modification time, then by
	 * name).
	 */
	public static synchronized ArrayList<String> sortFileListDesc() {
		List<File> files = new ArrayList<File>(mFileList);
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if (f1.lastModified() != f2.lastModified()) {
					// Newer modification time comes first; equal times fall back to names in
					// reverse order, so the result is the same between calls.
					return f1.lastModified() > f2.lastModified() ? -1 : 1;
				}
				return f2.getName().compareTo(f1.getName());
			}
		});
		ArrayList<String> paths = new ArrayList<String>();
		for (File file : files) {
			paths.add(file.getAbsolutePath());
		}
		return paths;
	}

	/**
	 * The picture at path as JPEG bytes, scaled to fit WATCH_IMAGE_SIZE; an empty array when it
	 * cannot be read or decoded.
	 */
	public static byte[] getImage(String path, Context ctx) {
		byte[] data;
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			try {
				data = new byte[(int) file.length()];
				file.readFully(data);
			} finally {
				file.close();
			}
		} catch (IOException e) {
			VEABuddyLogger.getInstance(ctx).error(TAG, e);
			return new byte[0];
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only reads width and height; for data it cannot decode, outWidth stays
		// -1 and the loop below does not run.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// A power-of-two sample size keeps the decoded bitmap small before the exact scaling.
		int sampleSize = 1;
		// Example: 1000 x 800 gives sample size 2, since a further halving would make the height
		// 200, below 240; the bitmap decodes at 500 x 400.
		while (options.outWidth / (sampleSize * 2) >= WATCH_IMAGE_SIZE
				&& options.outHeight / (sampleSize * 2) >= WATCH_IMAGE_SIZE) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			VEABuddyLogger.getInstance(ctx).error(TAG, "cannot decode " + path);
			return new byte[0];
		}
		// Continuing the example, scale is min(240/500, 240/400) = 0.48, giving 240 x 192;
		// pictures already within 240 x 240 keep their size.
		float scale = Math.min(1f, Math.min((float) WATCH_IMAGE_SIZE / bitmap.getWidth(),
				(float) WATCH_IMAGE_SIZE / bitmap.getHeight()));
		if (scale < 1f) {
			// Math.max keeps a very thin picture from scaling to zero pixels.
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		return out.toByteArray();
	}
}
