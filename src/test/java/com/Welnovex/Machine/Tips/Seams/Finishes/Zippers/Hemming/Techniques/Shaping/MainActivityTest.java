/*
 * Checks under Robolectric that MainActivity resolves as the package's launcher and that its list
 * has one row per title. It also checks that the first row starts a view of the first PDF guide
 * through the app's content URI, and that the last row starts YouTube71387.
 */
package com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsEveryEntryAndOpensIt() throws Exception {
        // The cache is cleared before the first guide is opened, so its content URI is built
        // against this test's files folder.
        PdfGuidesTest.clearFileProviderCache();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int rows = activity.getResources().getStringArray(R.array.activity_000_titles).length;
        assertEquals(rows, list.getAdapter().getCount());
        ShadowApplication app = shadowOf(activity.getApplication());

        // Installed so the first row's view intent has an activity to resolve to. Without a
        // viewer, the guide starts a different intent, as PdfGuidesTest checks.
        PdfGuidesTest.installPdfViewer();
        list.performItemClick(null, 0, 0);
        assertEquals(Uri.parse("content://" + activity.getPackageName() + "/guides/Pdf71375.pdf"),
                app.getNextStartedActivity().getData());

        // The item id argument is also the position, which matches what ArrayAdapter reports.
        list.performItemClick(null, rows - 1, rows - 1);
        assertEquals(YouTube71387.class.getName(),
                app.getNextStartedActivity().getComponent().getClassName());
    }
}
