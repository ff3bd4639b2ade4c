package com.beldadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test public void launcherOpensStartInTheRefreshLayout() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    ShadowWebView web = shadowOf(a.web);
    assertEquals(MainActivity.START, web.getLastLoadedUrl());
    assertSame(a.swipe, a.web.getParent());
    assertTrue(a.web.getSettings().getUserAgentString()
        .endsWith(" BeldaDexApp/" + BuildConfig.VERSION_NAME));
    assertNotNull(web.getJavascriptInterface("BeldaDexNative"));
  }
}
