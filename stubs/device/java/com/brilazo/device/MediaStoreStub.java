// Stand-in for Android's media provider (authority "media"): the photos and videos under one folder, with the
// columns, queries and content that MediaStore gives for them.
package com.brilazo.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;

public class MediaStoreStub extends ContentProvider {

	private static final String[] PHOTOS = { "jpg", "jpeg", "png" }, VIDEOS = { "mp4", "3gp" };

	private File folder;
	// _id by path, kept across scans so an id names the same file for the whole run.
	private final Map<String, Long> ids = new HashMap<String, Long>();

	/** Registers the provider over the photos and videos under folder (its sub-folders are the albums). */
	public static MediaStoreStub install(File folder) {
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		MediaStoreStub media = Robolectric.buildContentProvider(MediaStoreStub.class).create(info).get();
		media.folder = folder.getAbsoluteFile();
		return media;
	}

	/** The content uri of a photo or video under the folder, as a gallery app shares it; null for other files. */
	public synchronized Uri uriOf(File file) {
		for (Map<String, Object> row : scan(null)) {
			if (row.get(MediaStore.MediaColumns.DATA).equals(file.getAbsolutePath())) {
				return ContentUris.withAppendedId(collection(isVideo(file)), (Long) row.get(MediaStore.MediaColumns._ID));
			}
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<Map<String, Object>> rows = scan(uri);
		if (rows.isEmpty() && projection == null) {
			return new MatrixCursor(new String[] { MediaStore.MediaColumns._ID });
		}
		String[] columns = projection != null ? projection : rows.get(0).keySet().toArray(new String[0]);
		// Only "column = ?" terms joined by AND are understood, each compared as text with its
		// argument in order; any other WHERE clause throws IllegalArgumentException, whereas
		// Android's media provider accepts full SQL selections.
		if (selection != null && selection.trim().length() > 0) {
			String[] terms = selection.split("(?i)\\s+AND\\s+");
			for (int i = 0; i < terms.length; i++) {
				String[] term = terms[i].split("=");
				if (term.length != 2 || !term[1].trim().equals("?")) throw new IllegalArgumentException("selection not supported: " + selection);
				String column = term[0].trim(), value = args[i];
				rows.removeIf(row -> !String.valueOf(value(row, column)).equals(value));
			}
		}
		// The sort order is read only as comma-separated column names, each with an optional DESC,
		// and not as a SQL ORDER BY clause.
		if (sortOrder != null && sortOrder.trim().length() > 0) {
			Comparator<Map<String, Object>> order = null;
			for (String key : sortOrder.split(",")) {
				String[] k = key.trim().split("\\s+");
				Comparator<Map<String, Object>> c = (x, y) -> ((Comparable<Object>) value(x, k[0])).compareTo(value(y, k[0]));
				if (k.length > 1 && k[1].equalsIgnoreCase("DESC")) c = c.reversed();
				order = order == null ? c : order.thenComparing(c);
			}
			rows.sort(order);
		}
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) values[i] = value(row, columns[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored and the file is always opened read-only, whereas Android's media
		// provider can also open media for writing.
		List<Map<String, Object>> rows = scan(uri);
		if (rows.size() != 1 || uri.getLastPathSegment().equals("media")) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File((String) rows.get(0).get(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		List<Map<String, Object>> rows = scan(uri);
		return rows.size() == 1 ? (String) rows.get(0).get(MediaStore.MediaColumns.MIME_TYPE) : null;
	}

	/**
	 * Inserting, deleting and updating all throw UnsupportedOperationException here, whereas
	 * Android's media provider supports them.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	private static Object value(Map<String, Object> row, String column) {
		if (!row.containsKey(column)) throw new IllegalArgumentException("no such column: " + column);
		return row.get(column);
	}

	private static Uri collection(boolean video) {
		return video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	private static boolean isVideo(File file) {
		return Arrays.asList(VIDEOS).contains(extension(file));
	}

	private static String extension(File file) {
		String name = file.getName();
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}

	// The rows of the uri's collection (.../images/media or .../video/media, all of both for null), one by id when the uri ends in one.
	private List<Map<String, Object>> scan(Uri uri) {
		List<File> files = new ArrayList<File>();
		walk(folder, files);
		files.sort(Comparator.comparing(File::getPath));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (File file : files) {
			Long id = ids.get(file.getPath());
			if (id == null) ids.put(file.getPath(), id = (long) ids.size() + 1);
			boolean video = isVideo(file);
			if (uri != null && !uri.toString().startsWith(collection(video).toString())) continue;
			String last = uri == null ? null : uri.getLastPathSegment();
			if (last != null && last.matches("\\d+") && Long.parseLong(last) != id) continue;
			rows.add(row(file, id, video));
		}
		return rows;
	}

	private static void walk(File dir, List<File> files) {
		File[] list = dir == null ? null : dir.listFiles();
		if (list == null) return;
		for (File f : list) {
			if (f.isDirectory()) walk(f, files);
			else if (Arrays.asList(PHOTOS).contains(extension(f)) || Arrays.asList(VIDEOS).contains(extension(f))) files.add(f);
		}
	}

	private static Map<String, Object> row(File file, long id, boolean video) {
		String ext = extension(file);
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put(MediaStore.MediaColumns._ID, id);
		row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		row.put(MediaStore.MediaColumns.TITLE, file.getName().substring(0, file.getName().lastIndexOf('.')));
		row.put(MediaStore.MediaColumns.MIME_TYPE, video ? (ext.equals("3gp") ? "video/3gpp" : "video/mp4") : ext.equals("png") ? "image/png" : "image/jpeg");
		row.put(MediaStore.MediaColumns.SIZE, file.length());
		row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
		row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
		row.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
		row.put(MediaStore.MediaColumns.BUCKET_ID, (long) file.getParentFile().getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
		row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		if (!video) row.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation(file));
		return row;
	}

	// The photo's EXIF orientation in degrees, 0 without one.
	private static int orientation(File file) {
		try {
			switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			default: return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}
}
