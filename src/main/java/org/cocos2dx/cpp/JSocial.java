package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;

public class JSocial {

    private static String JSOCIAL_TAG = "JSocial";
    private Activity mActivity;
    private static JSocial instance = new JSocial();

    private JSocial() {

    }

    public static JSocial getInstance() {
        return instance;
    }

    /**
     * Call this before any share or URL method, because they all use mActivity.
     */
    public void init(Activity activity) {
        this.mActivity = activity;
    }

    public void ShareToFB(int floor){
        Share(floor, "facebook");
    }

    public void ShareToTwitter(int floor) {
        Share(floor, "twitter");
    }

    /** Shares the floor with one of five images, pinned to a client of network when one is installed. */
    private void Share(int floor, String network) {
        try
        {
            Log.i(JSOCIAL_TAG, "ShareTo " + network + " ST");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("android.resource://" + mActivity.getPackageName() + "/drawable/zombie0"+(int)(Math.random()*5+1)));
            shareIntent.putExtra(Intent.EXTRA_TEXT, "I achieved " + floor +" floors in Amazing Zombie Snake! How many floors have you completed?\nCome challenge with me!");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // Prefer a client of that network if one can handle the share intent
            final PackageManager pm = mActivity.getPackageManager();
            final List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
            // If no package name contains the network's name, the intent stays unpinned and any matching
            // share target can take it.
            for (final ResolveInfo app : activityList)
            {
                    if (app.activityInfo.packageName.toLowerCase().contains(network))
                    {
                            shareIntent.setPackage(app.activityInfo.packageName);
                            break;
                    }
            }
            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, which is set
            // above.
            mActivity.getApplicationContext().startActivity(shareIntent);

        }
        catch (ActivityNotFoundException e){
            // This is reached only when no installed app accepts the send, not merely when the
            // network's client is absent.
            Toast.makeText(mActivity, "You don't seem to have " + network + " installed on this device", Toast.LENGTH_SHORT).show();
        }
    }

    public void OpenUrlWithUIWebView(final String url) {
        // The WebView is created inside runOnUiThread because it must be built on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView openUrlView = new WebView(mActivity);
                WebSettings webSettings = openUrlView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                openUrlView.loadUrl(url);
                mActivity.addContentView(openUrlView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            }
        });
    }

}
