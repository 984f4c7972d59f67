/*
 * Shares text or files through the system chooser on the most recent HiveActivity. Files are
 * exposed through ShareProvider as content URIs built from their absolute paths. The listener is
 * parked in a single field until onActivityResult sees the matching request code, and then it is
 * called once. Immediate failures, such as no activity, no files or no chooser, are reported right
 * away through report, and each outcome is logged.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.galvivo.HiveActivity;
import com.galvivo.PlatformHelper;
import com.galvivo.base.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shares text or files through the system chooser. The outcome is reported through onShare when
 * the chooser's result comes back through HiveActivity.onActivityResult.
 */
public class PlatformHelperImpl {
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the chooser's result.
     */
    private static final int REQUEST_CODE_SHARE = 0x5348;

    private static PlatformHelperImpl instance = new PlatformHelperImpl();
    public static PlatformHelperImpl getInstance() { return instance; }

    private PlatformHelperImpl() {
    }

    /**
     * At most one pending share listener; a second share started before the first result arrives
     * replaces it, so the first listener is never called.
     */
    private PlatformHelper.PlatformHelperListener shareListener = null;

    public void shareText(String text, PlatformHelper.PlatformHelperListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startShare(intent, listener);
    }

    public void shareMedia(String[] paths, String content, PlatformHelper.PlatformHelperListener listener) {
        Activity activity = HiveActivity.getRecentActivity();
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        if (paths != null && activity != null) {
            for (String path : paths) {
                if (path != null) {
                    // The URI carries the file's absolute path, which ShareProvider.openFile turns
                    // back into a File.
                    uris.add(ShareProvider.getUri(activity, new File(path)));
                    String pathType = ShareProvider.getMimeType(path);
                    type = (type == null || type.equals(pathType)) ? pathType : "*/*";
                }
            }
        }
        // Covers a null array, a null activity and an array holding only nulls.
        if (uris.isEmpty()) {
            Logger.w(PlatformHelper.TAG, "shareMedia : nothing to share");
            report(listener, false);
            return;
        }

        Intent intent;
        // ACTION_SEND takes a single Uri extra, while ACTION_SEND_MULTIPLE needs the list form.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // Grants the receiving app read access to the content URIs without declaring permissions
        // on the provider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startShare(intent, listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no pending listener, are left for other
        // handlers.
        if (requestCode != REQUEST_CODE_SHARE || shareListener == null) {
            return;
        }
        PlatformHelper.PlatformHelperListener listener = shareListener;
        // Cleared before reporting, so a repeated result for this request code does not report
        // twice.
        shareListener = null;
        // The resultCode is not checked, so any return from the chooser is reported as success.
        report(listener, true);
    }

    private void startShare(Intent intent, PlatformHelper.PlatformHelperListener listener) {
        Activity activity = HiveActivity.getRecentActivity();
        if (activity == null) {
            Logger.w(PlatformHelper.TAG, "share : HiveActivity.getRecentActivity() is null");
            report(listener, false);
            return;
        }
        try {
            // Stored before launching so the listener is in place when the result comes back.
            shareListener = listener;
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_SHARE);
        } catch (ActivityNotFoundException e) {
            Logger.w(PlatformHelper.TAG, "share : " + e);
            // Launch failed, so the pending listener is dropped and the failure is reported at
            // once.
            shareListener = null;
            report(listener, false);
        }
    }

    private static void report(PlatformHelper.PlatformHelperListener listener, boolean success) {
        Logger.i(PlatformHelper.TAG, "onShare : " + success);
        if (listener != null) {
            // The listener is called on the thread that reports: the caller's thread for immediate
            // failures and the activity's result callback otherwise.
            listener.onShare(Boolean.valueOf(success));
        }
    }

    /**
     * Read-only content:// access to the shared files, granted to the chosen app per URI
     * (file:// URIs may not leave the app from API 24 on).
     */
    public static class ShareProvider extends ContentProvider {

        /**
         * The provider must be declared in the manifest under this same authority, package name
         * plus ".platformhelper", for the chosen app to resolve the URI.
         */
        static Uri getUri(Context context, File file) {
            return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".platformhelper")
                    .path(file.getAbsolutePath()).build();
        }

        static String getMimeType(String path) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
            return (type == null) ? "*/*" : type;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Read-only regardless of the requested mode; a missing file throws
            // FileNotFoundException back to the reading app.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return getMimeType(uri.getPath());
        }

        /**
         * Only openFile and getType serve data; querying, inserting, deleting and updating do
         * nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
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
}
