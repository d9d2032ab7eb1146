/*
 * Puts the PDF asset whose name is stored in the string resource Pdf71376_pdf into the app's files
 * directory and hands it to a viewer as a FileProvider content URI. runIntent runs the steps in
 * order: it checks the name, ensures a folder named after the class, overwrites the copy, gets the
 * URI, then chooses how to launch. A generic ACTION_VIEW intent is used when the package manager
 * reports any PDF handler; otherwise the intent is pinned to one reader package. A missing package
 * leads to a dialog whose yes button opens a store page picked by AppRate.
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

public class Pdf71376 {

  /**
   * Nothing is shown to the user when an early step fails; the method just returns.
   */
  public void runIntent(Context context) {
    String file = context.getApplicationContext().getResources().getString(R.string.Pdf71376_pdf);
    if (!file.isEmpty()) {
      if (createActivityFolder(context)) {
        // This file lives directly in getFilesDir(), not inside the folder made above, and
        // getUriForFile needs the provider's path configuration to include it.
        File providerFile = new File(context.getFilesDir(), file);
        if (createProviderFile(context, file, providerFile)) {
          Uri uri = FileProvider.getUriForFile(context, "com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping", providerFile);
          // The check is true as soon as one resolving activity exists.
          if (isMoreThanOnePDFReaderInstalled(context, uri)) {
            openUsingGenericViewer(context, uri);
          } else {
            openUsingAdobe(context, uri);
          }
        }
      }
    }
  }

  private boolean createActivityFolder(Context context) {
    File folder = new File(context.getFilesDir()+File.separator+ "Pdf71376");
    // mkdirs is only tried when the folder is absent; false here ends runIntent.
    return (folder.exists() || folder.mkdirs());
  }

  /**
   * Any existing file is deleted, then the asset is streamed into a new FileOutputStream; true
   * means the loop reached end of stream without an IOException.
   */
  private boolean createProviderFile(Context context, String fileName, File providerFile) {
    if (providerFile.exists()) {
      providerFile.delete();
    }
    InputStream inputStream = null;
    OutputStream out = null;
	try {
      inputStream = context.getAssets().open(fileName);
      out = new FileOutputStream(providerFile);
      int read;
      byte[] bytes = new byte[1024];
      // read returns -1 at end of stream; a 1500-byte asset, for example, can arrive as 1024 then
      // 476 bytes.
      while ((read = inputStream.read(bytes)) > 0) {
        out.write(bytes, 0, read);
      }
      // Returning from inside try still runs the finally block, which closes both streams.
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      close(inputStream);
      close(out);
    }
    return false;
  }

  /**
   * Close errors are printed and swallowed so one failed close does not skip the other.
   */
  private void close(Closeable closeable) {
    if (closeable == null) {
	  return;
    }
  	try {
	  closeable.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private Intent getBasePDFIntent(Uri path) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(path, "application/pdf");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  /**
   * The read grant lets the viewer open the content URI; getBasePDFIntent omits it because it is
   * only used for querying.
   */
  private Intent getDataAndTypePDFIntent(Uri path) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(path, "application/pdf");
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  boolean isMoreThanOnePDFReaderInstalled(Context context, Uri path) {
    boolean isMoreThanOnePDFReaderInstalled = false;
    if (context != null) {
      Intent intent = getBasePDFIntent(path);
      // Only activities declaring CATEGORY_DEFAULT are listed, matching what an implicit
      // startActivity could launch.
      List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      if (resInfos != null && (!resInfos.isEmpty())) {
        isMoreThanOnePDFReaderInstalled = true;
      }
    }
    return isMoreThanOnePDFReaderInstalled;
  }

  void openUsingGenericViewer(Context context, Uri path) {
    if (context != null || path != null) {
      Intent intent = getDataAndTypePDFIntent(path);
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException noViewer) {
        // A missing generic viewer is retried through the fixed-package path, which can prompt an
        // install.
        openUsingAdobe(context, path);
      }
    }
  }

  void openUsingAdobe(final Context context, Uri path) {
    if (context != null || path != null) {
      Intent intent = getDataAndTypePDFIntent(path);
      // With setPackage, no other app can receive the intent, so its absence raises
      // ActivityNotFoundException.
      intent.setPackage("com.adobe.reader");
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
		try {
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setTitle("Adobe Reader").setMessage(R.string.pdf_reader_not_installed)
          .setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Store links are tried in order: Amazon, then Samsung, then Google Play.
              if (AppRate.isAmazonMarket()) {
                AppRate.openMarketplaceURL(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
              } else if (AppRate.isSamsungMarket()) {
                String samsungLink = AppRate.getSamsungMarketUrl("com.adobe.reader");
                AppRate.openMarketplaceURL(context, samsungLink, "http://www.samsungapps.com/topApps/search.as?q=PDF");
              } else {
                AppRate.openMarketplaceURL(context, "market://details?id=com.adobe.reader",
                "https://play.google.com/store/apps/details?id=com.adobe.reader");
              }
            }
          }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
            }
          });
		  AlertDialog alert = builder.create();
		  alert.show();
        } catch (ActivityNotFoundException fail) {
          Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }
}
