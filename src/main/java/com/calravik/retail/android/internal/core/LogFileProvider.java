/*
 * Gzips the app's debug log into a cache folder and serves files from that folder read-only
 * through a content URI. getLogFile must run first so that there is a file to open. Queries and
 * changes do nothing.
 */
package com.calravik.retail.android.internal.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.calravik.retail.android.internal.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Serves the gzipped debug log as content://&lt;authority&gt;/gzip/&lt;name&gt;.
 */
public final class LogFileProvider extends ContentProvider {

    private File getGzipFolder() {
        return new File(getContext().getCacheDir(), "gzip");
    }

    /**
     * The debug log gzipped into the folder that the "gzip" path serves, or null when there is no
     * log.
     */
    public File getLogFile() {
        // Without a log there is nothing to share, so callers get null instead of an empty
        // archive.
        File log = Logger.getLogFile(getContext());
        if (!log.exists()) {
            return null;
        }
        // Each call writes the same name, replacing the earlier archive with the log as it is now.
        File gzip = new File(getGzipFolder(), log.getName() + ".gz");
        gzip.getParentFile().mkdirs();
        // The streams are closed before the method returns, which finishes the gzip trailer, so
        // the returned file is complete.
        try (InputStream in = new FileInputStream(log); OutputStream out = new GZIPOutputStream(new FileOutputStream(gzip))) {
            in.transferTo(out);
            return gzip;
        } catch (IOException e) {
            Logger.logError(getContext(), "Plot/LogFileProvider", "Cannot gzip the debug log", e);
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(getGzipFolder(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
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
    public String getType(Uri uri) {
        return "application/gzip";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
