/*
 * Checks JSocial on Robolectric: each test builds AppActivity, whose onCreate passes the activity
 * to JSocial's init, then registers fake share targets in the shadow package manager and reads
 * back what JSocial started, toasted or added to the screen.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JSocialTest {

    private Activity activity;
    private final JSocial social = JSocial.getInstance();

    @Before
    public void start() {
        // setup() runs onCreate, so the activity JSocial works through is rebuilt before every
        // test.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private void Install(String packageName) throws Exception {
        // Each fake client is one activity, packageName plus .Share, so its package is what a
        // pinned intent must name.
        ComponentName client = new ComponentName(packageName, packageName + ".Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(client);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit startActivity only matches filters with CATEGORY_DEFAULT, so without it the
        // fake app would never be chosen.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(client, filter);
    }

    private Intent Shared() {
        // Takes the next started intent off the shadow's queue; it is null when nothing was
        // started, and the callers then fail on getPackage().
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void shareIsPinnedToTheNetworksClientWithTheFloorAndAnImage() throws Exception {
        // Both clients are installed so a pinned package proves JSocial chose by network, not
        // because only one app could take the share.
        Install("com.twitter.android");
        Install("com.facebook.katana");
        social.ShareToTwitter(12);
        Intent share = Shared();
        assertEquals("com.twitter.android", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(" 12 floors"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // read() is -1 for an empty stream, so a result of at least 0 means the shared image URI
        // opens and has at least one byte.
        assertTrue(activity.getContentResolver().openInputStream(image).read() >= 0);
        social.ShareToFB(7);
        assertEquals("com.facebook.katana", Shared().getPackage());
    }

    @Test
    public void shareWithoutAnyAppToastsAndWithoutTheClientStaysUnpinned() throws Exception {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no registered activity takes, as a device does; nothing is registered yet.
        shadowOf(activity.getApplication()).checkActivities(true);
        social.ShareToFB(3);
        assertEquals("You don't seem to have facebook installed on this device", ShadowToast.getTextOfLatestToast());
        // An unrelated client can take the share, but Facebook's is still absent, so the started
        // intent must carry no package.
        Install("com.example.mail");
        social.ShareToFB(3);
        assertNull(Shared().getPackage());
    }

    @Test
    public void urlOpensInAWebViewInTheActivitysContent() {
        social.OpenUrlWithUIWebView("http://localhost/news");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The newest child of the content view is taken as the WebView the call added.
        WebView view = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("http://localhost/news", shadowOf(view).getLastLoadedUrl());
    }
}
