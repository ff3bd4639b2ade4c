/*
 * Stand-in, not the WebView engine: under Robolectric WebChromeClient.FileChooserParams.parseResult
 * asks a WebView engine that does not exist and throws. This shadow reads the chooser's result
 * itself: on RESULT_OK, the picked files from the intent's clip data, or its single data URI;
 * otherwise null. Registered for every run in robolectric.properties.
 */
package com.beldadex.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) return null;
    ClipData clip = data.getClipData();
    if (clip != null) {
      Uri[] picked = new Uri[clip.getItemCount()];
      for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
      return picked;
    }
    return data.getData() == null ? null : new Uri[] { data.getData() };
  }
}
