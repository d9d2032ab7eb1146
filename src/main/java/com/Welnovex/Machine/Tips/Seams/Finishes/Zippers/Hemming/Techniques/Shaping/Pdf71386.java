/*
 * Copies a PDF shipped in the assets into the app's files directory and hands it to an external
 * viewer as a FileProvider content URI. The flow starts in runIntent, which reads the asset name
 * from resources, ensures a class-named folder, copies the asset and queries the package manager
 * for viewers of the PDF type. If a viewer matches, openUsingGenericViewer launches an implicit
 * intent. If none matches, or that launch fails, openUsingAdobe tries one fixed reader package and
 * then offers a store listing in a dialog. State lives only in local variables and arguments.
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

public class Pdf71386 {
    /*
    Copies a PDF from the assets into the app's files and opens it in a PDF viewer.
    If no viewer can open it, the user is offered Adobe Reader from the app store.
     */
    private Intent getBasePDFIntent(Uri pdfUri) {
        //This essentially means get a viewer for any PDF file from any program.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType sets both values together, since setData alone clears the type and
        // setType alone clears the data.
        intent.setDataAndType(pdfUri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    private Intent getDataAndTypePDFIntent(Uri pdfUri) {
        //Same as the base intent, but the viewer is allowed to read the URI.
        Intent targetIntent = new Intent(Intent.ACTION_VIEW);
        targetIntent.setDataAndType(pdfUri, "application/pdf");
        // setFlags overwrites prior flags. The read grant gives the receiving app access to this
        // content URI, which points into private storage.
        targetIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        targetIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return targetIntent;
    }
    /**
     * Returns true when at least one activity matches, and false for a null context or a null or
     * empty list.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri pdfUri) {
        boolean moreThanOne = false;
        if (context != null) {
            Intent baseIntent = getBasePDFIntent(pdfUri);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && !list.isEmpty()) {
                moreThanOne = true;
            }
        }
        return moreThanOne;
    }
    void openUsingAdobe(final Context context, Uri pdfUri) {
        if (context != null || pdfUri != null) {
            Intent adobeIntent = getDataAndTypePDFIntent(pdfUri);
            // Only Adobe Reader may open this intent.
            adobeIntent.setPackage("com.adobe.reader");
            try {
                // The package restriction turns a missing reader into an
                // ActivityNotFoundException, which leads to the dialog below.
                context.startActivity(adobeIntent);
            } catch (ActivityNotFoundException e) {
                try {
                    // Offer to install Adobe Reader from the device's app store.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // setCancelable(true) allows the back key to close the dialog without running
                    // either button handler.
                    builder
                            .setTitle("Adobe Reader")
                            .setMessage(R.string.pdf_reader_not_installed)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {
                                    // The first store check that returns true wins, and the last
                                    // branch handles all other devices. Every branch passes a
                                    // store-scheme URL and a web URL to openMarketplaceURL.
                                    if (AppRate.isAmazonMarket()) {
                                        AppRate.openMarketplaceURL(context,
                                                "amzn://apps/android?p=com.adobe.reader",
                                                "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (AppRate.isSamsungMarket()) {
                                        String samsungLink = AppRate.getSamsungMarketUrl("com.adobe.reader");
                                        AppRate.openMarketplaceURL(context,
                                                samsungLink,
                                                "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        //other store applications.
                                        AppRate.openMarketplaceURL(context,
                                                "market://details?id=com.adobe.reader",
                                                "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (ActivityNotFoundException e2) {
                    // This covers an ActivityNotFoundException raised while the dialog is built or
                    // shown, not failures inside the click handlers, which run later.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * With no package set, the system chooses among matching viewers, possibly through a chooser.
     */
    void openUsingGenericViewer(Context context, Uri pdfUri) {
        if (context != null || pdfUri != null) {
            final Intent targetIntent = getDataAndTypePDFIntent(pdfUri);
            try {
                context.startActivity(targetIntent);
            } catch (ActivityNotFoundException e) {
                // No viewer took the intent: fall back to Adobe Reader.
                openUsingAdobe(context, pdfUri);
            }
        }
    }
    private boolean createActivityFolder(Context context) {
        //Creates a folder named after this class in the app's files directory.
        String outPath = context.getFilesDir() + File.separator + "Pdf71386";
        File pdfFolder = new File(outPath);
        if (pdfFolder.exists()) {
            return true;
        } else {
            return pdfFolder.mkdirs();
        }
    }
    /**
     * Returns true only if the copy loop finished. Any IOException is printed and the method
     * returns false.
     */
    private boolean createProviderFile(Context context, String fileName, File file) {
        /*
        Copies the asset with the given name into the file, replacing any older copy.
         */
        if (file.exists()) {
            file.delete();
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean result = false;
        try {
            // The asset is looked up by the same name used for the output file. A missing asset
            // throws an IOException, so the method returns false.
            inputStream = context.getAssets().open(fileName);
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            // For example, a 2048-byte asset is read as 1024 and 1024 bytes, then read returns -1
            // and the loop stops; each write uses the count just read.
            int length;
            while ((length = inputStream.read(buffer)) > 0) outputStream.write(buffer, 0, length);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(inputStream);
            close(outputStream);
        }
        return result;
    }
    /**
     * A close that fails is printed and ignored, so the second stream still gets closed and the
     * copy result stands.
     */
    private void close(Closeable stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs name lookup, folder check, copy, URI creation and viewer selection in that order,
     * stopping silently at the first failure.
     */
    public void runIntent(Context context) {
        String filetorun = context.getApplicationContext().getResources().getString(R.string.Pdf71386_pdf);
        if (filetorun != "" && createActivityFolder(context)) {
            File file = new File(context.getFilesDir(), filetorun);
            if (createProviderFile(context, filetorun, file)) {
                // getUriForFile needs this authority to match a FileProvider declared in the
                // manifest, and the file must be under a path it shares; otherwise it throws
                // IllegalArgumentException.
                Uri pdfUri = FileProvider.getUriForFile(
                        context,
                        "com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping", // FileProvider authority
                        file);
                // True for any number of viewers above zero, so this branch runs whenever any
                // viewer matches.
                if (isMoreThanOnePDFReaderInstalled(context, pdfUri)) {
                    openUsingGenericViewer(context, pdfUri);
                } else {
                    // No PDF viewer found: try Adobe Reader.
                    openUsingAdobe(context, pdfUri);
                }
            }
        }
    }
}
