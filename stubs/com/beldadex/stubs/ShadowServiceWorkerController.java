/*
 * Stand-in, not the WebView engine: Robolectric 4.18.1 has no shadow of
 * android.webkit.ServiceWorkerController, whose getInstance asks WebViewFactory for an engine that
 * does not exist under Robolectric. This shadow hands out one controller whose service-worker
 * settings simply hold the values set on them. Registered for every run in robolectric.properties.
 */
package com.beldadex.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  /** Service-worker settings that only remember what they were given. */
  public static final class Settings extends ServiceWorkerWebSettings {
    int cacheMode;
    boolean contentAccess, fileAccess, blockNetwork;

    @Override public void setCacheMode(int mode) { cacheMode = mode; }
    @Override public int getCacheMode() { return cacheMode; }
    @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
    @Override public boolean getAllowContentAccess() { return contentAccess; }
    @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
    @Override public boolean getAllowFileAccess() { return fileAccess; }
    @Override public void setBlockNetworkLoads(boolean block) { blockNetwork = block; }
    @Override public boolean getBlockNetworkLoads() { return blockNetwork; }
  }

  private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
    final Settings settings = new Settings();
    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
    @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }
}
