/*
 * Serves a generated PDF through a content provider that answers only file opens; query, insert,
 * update, delete and getType return null or zero. openFile logs the requested uri but does not use
 * it to choose the file, and it hands back a read-only descriptor for whatever
 * PdfHelper.getPdfFile produces for this provider's context. The file is then removed from storage
 * in the finally block.
 */
package com.lantenex.android.britishgas.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PdfHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DocumentProvider extends ContentProvider {

	/**
	 * Both published uris end up in the same openFile path; the file name in each uri does not
	 * select a different document.
	 */
	public static final Uri billUri = Uri.parse("content://com.lantenex.android.britishgas.providers.DocumentProvider/mybill.pdf");
	public static String correspondenceFileName = "Correspondence_report.pdf";
	public static final Uri correspondenceUri = Uri.parse("content://com.lantenex.android.britishgas.providers.DocumentProvider/"+correspondenceFileName);

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException{

		TestLog.debug("DocumentProvider", "URI: " + uri.toString() + " REQUESTED");

		File file = null;

		try {
			file = PdfHelper.getPdfFile(getContext());

			TestLog.debug("DocumentProvider", "Delivering ParcelFileDescriptor for path: " + file.getPath());

			file.length();

			// The mode argument is not consulted; the file is always opened read-only.
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

			return pfd;
		} catch (FileNotFoundException e) {
			TestLog.error("DocumentProvider", "Error loading Document: ", e);
			// Rethrown after logging so the caller opening the uri sees the failure.
			throw e;
		} finally {

			// the pdf is removed from storage whatever the outcome; an opened descriptor stays readable
			if(file.exists()){
				try {
					TestLog.debug("DocumentProvider", "Deleting file: "+file.getCanonicalPath());
				} catch (IOException e) {
					TestLog.error("DocumentProvider", "Exception deleting pdf file", e);
				}
				file.delete();
			}
		}

	}


}
