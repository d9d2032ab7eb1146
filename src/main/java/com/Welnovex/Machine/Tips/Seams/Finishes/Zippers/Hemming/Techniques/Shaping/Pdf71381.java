/*
 * Copies a PDF from the app assets into internal storage and hands it to a viewer through a
 * content URI. runIntent drives the path: it reads the asset name from R.string.Pdf71381_pdf and
 * ensures a directory exists. It then copies the asset with createProviderFile, builds a
 * FileProvider URI and queries the package manager for PDF viewers. Depending on that result it
 * calls openUsingGenericViewer or openUsingAdobe, and the generic path falls back to the
 * package-specific one when no activity starts. The class keeps no fields, so each runIntent call
 * repeats the copy.
 */
package com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf71381 {

    /**
     * Closes a stream when one was opened; a failing close is only logged, so a problem closing
     * the input never stops the output from being closed in createProviderFile.
     */
    private void close(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the directory named Pdf71381 under the app files directory already exists
     * or mkdirs creates it; runIntent stops when this returns false.
     */
    private boolean createActivityFolder(final Context context) {
        final File file = new File(context.getFilesDir() + File.separator + "Pdf71381");
        if (file.exists()) {
            return true;
        }
        if (file.mkdirs()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the whole asset has been copied without an IOException; a missing
     * asset or a write error returns false, and runIntent then opens nothing.
     */
    private boolean createProviderFile(final Context context, final String fileName, final File file) {
        if (file.exists()) {
            file.delete();
        }
        InputStream input = null;
        OutputStream output = null;
        try {
            input = context.getAssets().open(fileName);
            output = new FileOutputStream(file);
            // Copies in 1024-byte chunks: a 2500-byte asset is written as 1024, 1024 and 452
            // bytes, then read returns -1 and the loop ends.
            byte[] buffer = new byte[1024];
            int size = 0;
            while ((size = input.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure so neither stream stays open; either may still be
            // null if opening failed, which close tolerates.
            close(input);
            close(output);
        }
        return false;
    }

    /**
     * Used only to query installed activities, never started, so it carries no permission flag.
     */
    private Intent getBasePDFIntent(final Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(final Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // setFlags replaces any flags with the read grant, which the receiving viewer needs to
        // open the file behind the FileProvider URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Returns true when at least one activity matches a default-category PDF view of the URI; a
     * null context or an empty result gives false.
     */
    boolean isMoreThanOnePDFReaderInstalled(final Context context, final Uri uri) {
        if (context != null) {
            final Intent intent = getBasePDFIntent(uri);
            final List<ResolveInfo> pdfApps = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return ((pdfApps != null) && (!pdfApps.isEmpty()));
        }
        return false;
    }

    void openUsingAdobe(final Context context, final Uri uri) {
        if ((context == null) && (uri == null)) {
            return;
        }
        final Intent intent = getDataAndTypePDFIntent(uri);
        // With the intent bound to one package, startActivity throws ActivityNotFoundException
        // when that package is absent, which leads to the install dialog below.
        intent.setPackage("com.adobe.reader");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                // The yes button picks a store from the AppRate checks and passes two addresses to
                // openMarketplaceURL; the no button only cancels the dialog.
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog
                        .setTitle("Adobe Reader")
                        .setMessage(R.string.pdf_reader_not_installed)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // Offer Adobe Reader from the store that matches the device
                            @Override
                            public final void onClick(final DialogInterface dialog, final int id) {
                                // Checks run in this order, so a device that passes more than one
                                // gets the first matching store.
                                if (AppRate.isAmazonMarket()) {
                                    AppRate.openMarketplaceURL(context,
                                            "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (AppRate.isSamsungMarket()) {
                                    final String samsungLink = AppRate.getSamsungMarketUrl("com.adobe.reader");
                                    AppRate.openMarketplaceURL(context,
                                            samsungLink,
                                            "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    AppRate.openMarketplaceURL(context,
                                            "market://details?id=com.adobe.reader",
                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                alertDialog.create().show();
            } catch (ActivityNotFoundException anfe) {
                // Shown instead of the dialog when an ActivityNotFoundException is raised while
                // the dialog is built or shown.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    void openUsingGenericViewer(final Context context, final Uri uri) {
        if ((context == null) && (uri == null)) {
            return;
        }
        final Intent intent = getDataAndTypePDFIntent(uri);
        try {
            // Lets the system pick any PDF viewer; if none accepts the intent, the
            // package-specific path with its install prompt is tried.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, uri);
        }
    }

    public void runIntent(final Context context) {
        final String fileName = context.getApplicationContext().getResources()
                .getString(R.string.Pdf71381_pdf);
        // An empty resource value stops here, before any directory or file work.
        if ("".equals(fileName)) {
            return;
        }
        if (!createActivityFolder(context)) {
            return;
        }
        // The same string names both the asset to read and the output file directly under the
        // files directory, so each run overwrites the earlier copy.
        final File file = new File(context.getFilesDir(), fileName);
        if (!createProviderFile(context, fileName, file)) {
            return;
        }
        // FileProvider.getUriForFile requires this authority to match a provider the app declares
        // and the file to sit in a path that provider shares; otherwise it throws
        // IllegalArgumentException.
        final Uri uri = FileProvider.getUriForFile(context, "com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping", file);

        // Any matching viewer leads to the generic path; with no match, openUsingAdobe is tried
        // directly.
        if (isMoreThanOnePDFReaderInstalled(context, uri)) {
            openUsingGenericViewer(context, uri);
        } else {
            openUsingAdobe(context, uri);
        }
    }
}
