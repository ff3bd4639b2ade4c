/*
 * Starts the app under Robolectric as the launcher does (see README): creates the content providers
 * that the manifest declares, which Robolectric does not, resolves the manifest's launcher activity
 * (or, with -Dlink=URL, the activity for that VIEW link), starts it and prints the URL that its
 * WebView opened. Run by name only; the test suite does not include it.
 */
package com.beldadex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test public void start() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    PackageManager pm = ctx.getPackageManager();
    for (ProviderInfo p : pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
      Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
    }
    String link = System.getProperty("link");
    Intent i = link == null ? pm.getLaunchIntentForPackage(ctx.getPackageName())
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(ctx.getPackageName());
    String name = pm.resolveActivity(i, 0).activityInfo.name;
    MainActivity a = (MainActivity) Robolectric.buildActivity(
        Class.forName(name).asSubclass(android.app.Activity.class), i).setup().get();
    System.out.println("WebView opened: " + shadowOf(a.web).getLastLoadedUrl());
  }
}
