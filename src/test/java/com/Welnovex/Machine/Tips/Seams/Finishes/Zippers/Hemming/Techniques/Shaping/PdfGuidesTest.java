/*
 * Drives the PDF guide entries of MainActivity under Robolectric, assuming the first 12 launcher
 * rows are those guides. installViewer registers fake activities in the shadow package manager, so
 * each test chooses which intents can resolve. answerStorePrompt turns on activity checking so
 * that an unresolved start throws, runs one guide, and presses a button of the dialog that
 * appears.
 */
package com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PdfGuidesTest {

    private MainActivity launcher;
    private ShadowApplication app;

    /** FileProvider caches its roots across tests, though each test has its own files folder. */
    static void clearFileProviderCache() throws Exception {
        // sCache is a private static map in FileProvider; it is reached by reflection and emptied
        // in place.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void startLauncher() throws Exception {
        // Runs before the activity is built, so no root cached by an earlier test is reused.
        clearFileProviderCache();
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = shadowOf(launcher.getApplication());
    }

    static void installViewer(String name, IntentFilter filter, String... schemes) {
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each viewer gets its own made-up package and activity, named after the name argument, so
        // several can be installed side by side.
        ComponentName viewer = new ComponentName("viewer." + name, "viewer." + name + ".View");
        pm.addActivityIfNotPresent(viewer);
        // Implicit starts resolve only to activities whose filters list CATEGORY_DEFAULT, so the
        // category is added for every viewer.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    static void installPdfViewer() {
        try {
            // The constructor throws the checked MalformedMimeTypeException, which is rethrown
            // here as an assertion failure.
            installViewer("pdf", new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void eachGuideOpensItsOwnAssetInAViewer() throws Exception {
        installPdfViewer();
        String[] guides = launcher.getResources().getStringArray(R.array.activity_000_classes);
        // For each guide, the view intent must carry the PDF type, the read-grant flag and no
        // other flag, and a URI whose bytes equal the asset named after the guide plus .pdf.
        for (int i = 0; i < 12; i++) {
            launcher.onItemClick(null, null, i, i);
            Intent view = app.getNextStartedActivity();
            assertEquals("application/pdf", view.getType());
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
            assertArrayEquals(guides[i], read(launcher.getAssets().open(guides[i] + ".pdf")),
                    read(launcher.getContentResolver().openInputStream(view.getData())));
        }
    }

    @Test
    public void withNoViewerAdobeReaderOpensIt() {
        for (int i = 0; i < 12; i++) {
            launcher.onItemClick(null, null, i, i);
            // With no viewer installed and activity checking off, the start is still recorded. It
            // is expected to target a fixed reader package, with the PDF type and the read grant.
            Intent adobe = app.getNextStartedActivity();
            assertEquals("com.adobe.reader", adobe.getPackage());
            assertEquals("application/pdf", adobe.getType());
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, adobe.getFlags());
        }
    }

    private Intent answerStorePrompt(Runnable guide, int button) {
        // Makes starts that no installed activity resolves throw ActivityNotFoundException; the
        // prompt is expected only in that case.
        app.checkActivities(true);
        guide.run();
        // The dialog and its button click are handled on the main looper, which is therefore idled
        // after each.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        return app.getNextStartedActivity();
    }

    @Test
    public void yesOpensTheDevicesStoreElseItsWebPage() {
        installViewer("browser", new IntentFilter(Intent.ACTION_VIEW), "https");
        // Only an https viewer exists so far, so the store link resolves to nothing and the web
        // page is expected.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader"),
                answerStorePrompt(() -> new Pdf71375().runIntent(launcher),
                        DialogInterface.BUTTON_POSITIVE).getData());

        // Once a viewer takes the store schemes, the build's manufacturer picks the link. The
        // default manufacturer gives market:, and each value AppRate checks for gives its own
        // scheme.
        installViewer("store", new IntentFilter(Intent.ACTION_VIEW), "market", "amzn", "samsungapps");
        assertEquals(Uri.parse("market://details?id=com.adobe.reader"),
                answerStorePrompt(() -> new Pdf71379().runIntent(launcher),
                        DialogInterface.BUTTON_POSITIVE).getData());
        ShadowBuild.setManufacturer("Amazon");
        assertEquals(Uri.parse("amzn://apps/android?p=com.adobe.reader"),
                answerStorePrompt(() -> new Pdf71383().runIntent(launcher),
                        DialogInterface.BUTTON_POSITIVE).getData());
        ShadowBuild.setManufacturer("samsung");
        assertEquals(Uri.parse("samsungapps://ProductDetail/com.adobe.reader"),
                answerStorePrompt(() -> new Pdf71386().runIntent(launcher),
                        DialogInterface.BUTTON_POSITIVE).getData());
    }

    @Test
    public void noStartsNothing() {
        // The negative button starts nothing, so the next started activity is null.
        assertNull(answerStorePrompt(() -> new Pdf71377().runIntent(launcher),
                DialogInterface.BUTTON_NEGATIVE));
    }
}
