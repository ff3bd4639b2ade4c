/*
 * Runs the app's main activity under Robolectric and drives it through the callbacks that the
 * WebView engine, the system and the page would deliver. The page is simulated by calling the
 * shadow WebView's client, chrome client and the registered JavaScript bridge directly, and by
 * reading back the last loaded URL or evaluated script. The main flows covered are link routing,
 * offline and crash recovery, file picking, page permissions, downloads, the widget bridge and
 * voice typing. Each test starts from a fresh launcher activity built in launch(), so state
 * carries over only through static fields such as MainActivity.lastCrashAt.
 */
package com.beldadex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * An https page on the app's host, used wherever a test needs a URL that MainActivity.ours
   * accepts.
   */
  static final String PAGE = "https://webapp.example/pet";
  ActivityController<MainActivity> controller;
  MainActivity a;

  /**
   * setup() runs the activity through create, start and resume, so every test begins with the
   * start page already loaded and the clients installed.
   */
  @Before public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    a = controller.get();
  }

  /**
   * Each accessor reads a.web afresh, so after the activity swaps its WebView (a crashed renderer,
   * a recreation) they reach the new one.
   */
  ShadowWebView web() { return shadowOf(a.web); }
  WebViewClient client() { return web().getWebViewClient(); }
  WebChromeClient chrome() { return web().getWebChromeClient(); }
  MainActivity.NativeBridge bridge() {
    // The bridge is looked up by the name the page uses; a null here means the activity did not
    // register it.
    return (MainActivity.NativeBridge) web().getJavascriptInterface("BeldaDexNative");
  }
  /**
   * Only the latest script is kept, so assertions on js() see only the final event dispatched to
   * the page.
   */
  String js() { return web().getLastEvaluatedJavascript(); }

  /** The page of ours starts, as the engine reports it. */
  void open(String url) { client().onPageStarted(a.web, url, null); }

  /**
   * The intent has no component or category; the activity under test receives it through
   * buildActivity or newIntent.
   */
  static Intent view(String link) { return new Intent(Intent.ACTION_VIEW, Uri.parse(link)); }

  static WebResourceRequest request(String url, boolean mainFrame) {
    // A minimal request that reports a user gesture, a GET and no headers; only the URL and the
    // main-frame flag vary between tests.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  /** A page's camera and microphone request that remembers its answer. */
  static final class Capture extends PermissionRequest {
    /**
     * Kept as a string and parsed on each getOrigin call, so an origin string that does not parse
     * is only found when the activity asks.
     */
    final String origin;
    /**
     * Stays null until grant is called; deny never touches it, so a test can tell a denial from a
     * partial grant.
     */
    String[] granted;
    boolean denied;
    Capture(String origin) { this.origin = origin; }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    /**
     * Always asks for both microphone and camera, so the activity's answer shows which of the two
     * it let through.
     */
    @Override public String[] getResources() {
      return new String[] { RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE };
    }
    @Override public void grant(String[] r) { granted = r; }
    @Override public void deny() { denied = true; }
  }

  /**
   * A single-file image picker request; createIntent gives the GET_CONTENT intent the activity is
   * expected to start.
   */
  static final class Chooser extends WebChromeClient.FileChooserParams {
    public int getMode() { return MODE_OPEN; }
    public String[] getAcceptTypes() { return new String[] { "image/*" }; }
    public boolean isCaptureEnabled() { return false; }
    public CharSequence getTitle() { return null; }
    public String getFilenameHint() { return null; }
    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
  }

  /** Remembers every value it is given. */
  static final class Answers implements ValueCallback<Uri[]> {
    /**
     * One entry per call, so a size of 1 proves the page was answered exactly once and a null
     * entry marks a cancel.
     */
    final ArrayList<Uri[]> got = new ArrayList<>();
    @Override public void onReceiveValue(Uri[] v) { got.add(v); }
  }

  /**
   * Grants at the application level, which is what the activity's own permission checks consult
   * under Robolectric.
   */
  void permit(String... perms) { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms); }

  /** The permission dialog's answer, delivered as the system delivers it. */
  void answer(int code, String perm, boolean granted) {
    // Granting first makes the held permission agree with the result delivered below, as it does
    // after a real dialog.
    if (granted) permit(perm);
    Intent result = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { perm })
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
            new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    // Hands the result to the activity by the same internal route the framework uses for
    // requestPermissions results, so onRequestPermissionsResult runs with this code, name and
    // grant flag.
    shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", code,
        Activity.RESULT_OK, result);
  }

  void addRecognizer() {
    // The package and class are arbitrary; only the intent filter below matters.
    ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Service");
    PackageManager pm = a.getPackageManager();
    shadowOf(pm).addServiceIfNotPresent(service);
    // Any service answering RecognitionService.SERVICE_INTERFACE makes speech recognition count as
    // available, which sttAvailable and sttStart depend on.
    shadowOf(pm).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  static String stt(String type, String extra) {
    // Builds the exact script the activity should evaluate; extra is spliced inside detail, so
    // stt("partial", ",\"text\":\"merhaba\"") yields a detail of type partial with text merhaba,
    // and an empty extra gives just the type.
    return "window.dispatchEvent(new CustomEvent('beldadex-stt',{detail:{\"type\":\"" + type + "\""
        + extra + "}}))";
  }

  @Test public void launcherOpensStartInTheRefreshLayout() {
    // Besides the start page, the launch must apply the app theme, wrap the WebView in the swipe
    // layout, append the app version to the user agent and register the bridge.
    assertEquals(R.style.Theme_BeldaDex, a.getThemeResId());
    assertEquals(MainActivity.START, web().getLastLoadedUrl());
    assertSame(a.swipe, a.web.getParent());
    assertTrue(a.web.getSettings().getUserAgentString()
        .endsWith(" BeldaDexApp/" + BuildConfig.VERSION_NAME));
    assertNotNull(bridge());
  }

  @Test public void deepLinksOpenOnlyOurPages() {
    // A subdomain link is accepted as is, while a foreign link on a cold start falls back to
    // START.
    String link = "https://m.webapp.example/egg?id=7";
    MainActivity linked = Robolectric.buildActivity(MainActivity.class, view(link)).setup().get();
    assertEquals(link, shadowOf(linked.web).getLastLoadedUrl());
    MainActivity other = Robolectric.buildActivity(MainActivity.class, view("https://evil.example/")).setup().get();
    assertEquals(MainActivity.START, shadowOf(other.web).getLastLoadedUrl());

    // On a running activity a foreign link leaves the current page in place rather than falling
    // back to START.
    controller.newIntent(view(PAGE));
    assertEquals(PAGE, web().getLastLoadedUrl());
    controller.newIntent(view("https://evil.example/"));
    assertEquals(PAGE, web().getLastLoadedUrl());
  }

  @Test public void oursAcceptsHttpsOnHostAndSubdomainsOnly() {
    // The cases pin the rules: https only, the host itself or any subdomain of it, no look-alike
    // prefix or suffix, no local asset and no null.
    assertTrue(MainActivity.ours(Uri.parse("https://webapp.example")));
    assertTrue(MainActivity.ours(Uri.parse("https://a.b.webapp.example/x")));
    assertFalse(MainActivity.ours(Uri.parse("http://webapp.example/")));
    assertFalse(MainActivity.ours(Uri.parse("https://evilwebapp.example/")));
    assertFalse(MainActivity.ours(Uri.parse("https://webapp.example.evil.com/")));
    assertFalse(MainActivity.ours(Uri.parse("file:///android_asset/offline.html")));
    assertFalse(MainActivity.ours(null));
  }

  @Test public void linksOfOursStayAndOthersOpenElsewhere() {
    // false lets the WebView load our page itself; nothing is handed to another app.
    assertFalse(client().shouldOverrideUrlLoading(a.web, request(PAGE, true)));
    assertNull(shadowOf(a).getNextStartedActivity());
    // A foreign link is consumed and sent out as a browsable VIEW intent.
    assertTrue(client().shouldOverrideUrlLoading(a.web, request("https://shop.example/", true)));
    Intent out = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://shop.example/", out.getDataString());
    assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));

    // With checkActivities on, Robolectric refuses intents no app resolves; the mailto link must
    // still be consumed without an activity starting or the call throwing.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(client().shouldOverrideUrlLoading(a.web, request("mailto:a@b.example", true)));
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test public void failedPageShowsOfflinePageWhoseRefreshReloads() {
    WebResourceError err = new WebResourceError() {
      public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };
    // A failing sub-resource (not the main frame) must not replace the page, so START stays
    // loaded.
    client().onReceivedError(a.web, request("https://webapp.example/app.js", false), err);
    assertEquals(MainActivity.START, web().getLastLoadedUrl());
    client().onReceivedError(a.web, request(MainActivity.START, true), err);
    // Only a main-frame failure swaps in the offline page.
    assertEquals(MainActivity.OFFLINE, web().getLastLoadedUrl());

    client().onPageFinished(a.web, MainActivity.OFFLINE);
    // Pull-to-refresh is enabled only while the offline page is shown; its listener is a private
    // field of SwipeRefreshLayout, reached by reflection to fire a refresh.
    assertTrue(a.swipe.isEnabled());
    ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.swipe, "mListener").onRefresh();
    // Refreshing reloads the WebView rather than loading a URL, so the failed page is retried.
    assertEquals(1, web().getReloadInvocations());
    client().onPageFinished(a.web, MainActivity.START);
    assertFalse(a.swipe.isEnabled());
  }

  @Test public void crashedRendererIsReplacedWithABrakeOfOneMinute() {
    RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return 0; }
    };
    // Clears the static brake so an earlier test's crash cannot make the first crash here look
    // like a repeat.
    MainActivity.lastCrashAt = 0;
    open(PAGE);
    WebView dead = a.web;
    // Returning true tells the engine the app handled the loss; the dead view is destroyed and a
    // new one put back in the swipe layout, reopening the page that was showing.
    assertTrue(client().onRenderProcessGone(dead, crash));
    assertNotSame(dead, a.web);
    assertTrue(shadowOf(dead).wasDestroyCalled());
    assertSame(a.swipe, a.web.getParent());
    assertEquals(PAGE, web().getLastLoadedUrl());

    // A second crash well within a minute of the first falls back to START instead of reopening
    // the same page.
    open(PAGE);
    assertTrue(client().onRenderProcessGone(a.web, crash));
    assertEquals(MainActivity.START, web().getLastLoadedUrl());

    // Backdating the last crash to 61 seconds ago lifts the brake, so PAGE is reopened again.
    MainActivity.lastCrashAt = System.currentTimeMillis() - 61_000;
    open(PAGE);
    client().onRenderProcessGone(a.web, crash);
    assertEquals(PAGE, web().getLastLoadedUrl());
    WebView current = a.web;
    // A late report for an already replaced view is still acknowledged but must leave the current
    // WebView alone.
    assertTrue(client().onRenderProcessGone(dead, crash));
    assertSame(current, a.web);
  }

  @Test public void fileChooserAnswersThePageExactlyOnce() {
    Answers first = new Answers(), second = new Answers();
    // Opening a second chooser while the first is pending answers the first with null, so the page
    // is never left waiting.
    assertTrue(chrome().onShowFileChooser(a.web, first, new Chooser()));
    assertTrue(chrome().onShowFileChooser(a.web, second, new Chooser()));
    assertEquals(1, first.got.size());
    assertNull(first.got.get(0));

    Intent picked = new Intent().setData(Uri.parse("content://media/1"));
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, picked);
    // receiveResult routes the picked item through the activity's result handling to the pending
    // callback as a one-element array.
    assertArrayEquals(new Uri[] { Uri.parse("content://media/1") }, second.got.get(0));
    // A repeated result for the same request must be ignored, since the callback was already
    // consumed.
    a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_OK, picked);
    assertEquals(1, second.got.size());

    Answers cancelled = new Answers();
    chrome().onShowFileChooser(a.web, cancelled, new Chooser());
    // A cancel with no data still answers the page, with null.
    a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_CANCELED, null);
    assertEquals(1, cancelled.got.size());
    assertNull(cancelled.got.get(0));

    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // With no app to pick files, the chooser reports false and keeps no pending callback.
    assertFalse(chrome().onShowFileChooser(a.web, new Answers(), new Chooser()));
    assertNull(a.fileCb);
  }

  @Test public void pagePermissionsFollowTheOriginAndHeldPermissions() {
    Capture other = new Capture("https://evil.example");
    // Requests from foreign origins are denied outright without asking the user.
    chrome().onPermissionRequest(other);
    assertTrue(other.denied);

    Capture ours = new Capture("https://webapp.example");
    chrome().onPermissionRequest(ours);
    // For our origin the activity asks the system for both permissions together, audio first.
    assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
        Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
    answer(MainActivity.REQ_PERM, Manifest.permission.RECORD_AUDIO, true);
    // Only microphone was granted, so only audio capture is passed to the page; camera is silently
    // left out.
    assertArrayEquals(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }, ours.granted);

    Capture again = new Capture("https://webapp.example");
    chrome().onPermissionRequest(again);
    // An empty result (as when the dialog is dismissed) still settles the pending request using
    // whatever is held, here the microphone granted above.
    a.onRequestPermissionsResult(MainActivity.REQ_PERM, new String[0], new int[0]);
    assertArrayEquals(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }, again.granted);

    boolean[] allowed = { true };
    // Geolocation prompts are answered with allow false even for our origin.
    chrome().onGeolocationPermissionsShowPrompt("https://webapp.example",
        (origin, allow, retain) -> allowed[0] = allow);
    assertFalse(allowed[0]);
  }

  @Test public void grantDeniesWhenNothingIsHeld() {
    Capture req = new Capture("https://webapp.example");
    // With neither permission held the request is denied directly; once both are held, both
    // resources are granted.
    a.grant(req);
    assertTrue(req.denied);
    permit(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    a.grant(req);
    assertEquals(2, req.granted.length);
  }

  @Test public void httpsDownloadsAreQueuedOthersOpenElsewhere() {
    // Cookies are set on two hosts so the test can check that each queued download carries only
    // the cookies of its own URL.
    CookieManager.getInstance().setCookie("https://webapp.example/", "sid=1");
    CookieManager.getInstance().setCookie("https://cdn.example/", "track=1");
    web().getDownloadListener().onDownloadStart("https://webapp.example/card.png", "UA/1",
        "attachment; filename=card.png", "image/png", 10);
    web().getDownloadListener().onDownloadStart("https://cdn.example/f.zip", "UA/1", null,
        "application/zip", 10);
    DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
    assertEquals(2, shadowOf(dm).getRequestCount());
    // The first request carries our site's cookie after the user agent; the second, on another
    // host, carries no cookie header at all.
    assertEquals("[Pair{User-Agent UA/1}, Pair{Cookie sid=1}]",
        shadowOf(shadowOf(dm).getRequest(0)).getRequestHeaders().toString());
    // The file name comes from the Content-Disposition header and the file goes to the public
    // Download directory.
    assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().toString().endsWith("Download/card.png"));
    assertEquals("[Pair{User-Agent UA/1}]", shadowOf(shadowOf(dm).getRequest(1)).getRequestHeaders().toString());
    assertEquals("İndiriliyor…", ShadowToast.getTextOfLatestToast());

    // A plain http download is not queued; it is handed to another app, and the queue stays at
    // two.
    web().getDownloadListener().onDownloadStart("http://webapp.example/a.pdf", "UA/1", null, "application/pdf", 1);
    assertEquals("http://webapp.example/a.pdf", shadowOf(a).getNextStartedActivity().getDataString());
    assertEquals(2, shadowOf(dm).getRequestCount());
  }

  @Test public void backRecreationAndPauseFollowTheActivity() {
    // Two history entries let back navigate inside the WebView instead of closing the activity.
    web().pushEntryToHistory(MainActivity.START);
    web().pushEntryToHistory(PAGE);
    a.onBackPressed();
    assertEquals(1, web().getGoBackInvocations());
    assertFalse(a.isFinishing());

    // Recreation must restore the WebView's history from the saved state, so both entries survive.
    controller.recreate();
    a = controller.get();
    assertEquals(2, a.web.copyBackForwardList().getSize());

    web().setCanGoBack(false);
    // Pause and resume are forwarded to the WebView; once there is no history left, back finishes
    // the activity.
    controller.pause();
    assertTrue(web().wasOnPauseCalled());
    controller.resume();
    assertTrue(web().wasOnResumeCalled());
    a.onBackPressed();
    assertTrue(a.isFinishing());
    WebView w = a.web;
    // Destroying the activity must destroy the WebView it owned.
    controller.pause().stop().destroy();
    assertTrue(shadowOf(w).wasDestroyCalled());
  }

  @Test public void bridgeStoresWidgetDataOnlyFromOurPages() throws Exception {
    // The bridge schedules widget work, which needs a WorkManager set up for tests before any
    // write.
    androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(a);
    String snap = WidgetTest.pet("hunger", 50).toString();
    String frames = WidgetTest.png(8, 8) + "," + WidgetTest.png(8, 8);
    // The bridge takes the page's origin from the last page start, so writes made while a foreign
    // page is open are dropped.
    open("https://evil.example/");
    bridge().update(snap, null);
    bridge().updateFrames(frames);
    assertNull(WidgetStore.current(a));
    assertNull(WidgetStore.frames(a));

    open(PAGE);
    // hasWidget reflects whether any widget of the app is placed.
    assertFalse(bridge().hasWidget());
    int id = shadowOf(android.appwidget.AppWidgetManager.getInstance(a))
        .createWidget(BabyWidgetSmall.class, R.layout.widget_small);
    assertTrue(bridge().hasWidget());
    bridge().update(snap, WidgetTest.png(4, 4));
    bridge().updateFrames(frames);
    assertEquals("Bulut", WidgetStore.current(a).getString("name"));
    assertEquals(4, WidgetStore.portrait(a).getWidth());
    assertEquals(2, WidgetStore.frames(a).length);
    // A write from our page also keeps the periodic refresh planned exactly once and redraws the
    // placed widget.
    assertEquals(1, androidx.work.WorkManager.getInstance(a)
        .getWorkInfosForUniqueWork(WidgetWorker.PERIODIC).get().size());
    assertEquals("Bulut", WidgetTest.text(shadowOf(android.appwidget.AppWidgetManager.getInstance(a))
        .getViewFor(id), R.id.w_name));
  }

  @Test public void eachBridgeWriteHasItsOwnFiveSecondWindow() throws Exception {
    open(PAGE);
    MainActivity.NativeBridge b = bridge();
    b.update(WidgetTest.pet("hunger", 50).toString(), null);
    // A second update within five seconds is dropped, so hunger stays at 50.
    b.update(WidgetTest.pet("hunger", 60).toString(), null);
    assertEquals(50, WidgetStore.current(a).getJSONObject("needs").getInt("hunger"));
    String f = WidgetTest.png(8, 8);
    // Frames are accepted right after an update, so updates and frames are not held back by one
    // shared window; a second frames call is dropped, leaving two frames.
    b.updateFrames(f + "," + f);
    b.updateFrames(f + "," + f + "," + f);
    assertEquals(2, WidgetStore.frames(a).length);

    // Shifting the bridge's last write time back five seconds opens the window again, and the new
    // update is stored.
    b.last -= 5000;
    b.update(WidgetTest.pet("hunger", 60).toString(), null);
    assertEquals(60, WidgetStore.current(a).getJSONObject("needs").getInt("hunger"));
  }

  @Test public void voiceTypingReportsPartialFinalAndOneEnd() {
    addRecognizer();
    open(PAGE);
    assertTrue(bridge().sttAvailable());
    assertFalse(bridge().micGranted());
    bridge().requestMic();
    // The request uses REQ_MIC, and its answer is reported to the page as a beldadex-mic event.
    assertEquals(MainActivity.REQ_MIC, shadowOf(a).getLastRequestedPermission().requestCode);
    answer(MainActivity.REQ_MIC, Manifest.permission.RECORD_AUDIO, true);
    assertEquals("window.dispatchEvent(new CustomEvent('beldadex-mic',{detail:{granted:true}}))", js());

    bridge().sttStart("en-GB");
    SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    Intent listen = shadowOf(r).getLastRecognizerIntent();
    // The page's language goes through mapLang, so en-GB is asked for as en-US.
    assertEquals("en-US", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    Bundle words = new Bundle();
    words.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("merhaba")));
    shadowOf(r).triggerOnPartialResults(words);
    // Partial results are forwarded with their text as they arrive.
    assertEquals(stt("partial", ",\"text\":\"merhaba\""), js());
    shadowOf(r).triggerOnResults(words);
    // The last script after final results is the end event, and the session is cleared.
    assertEquals(stt("end", ""), js());
    assertNull(a.stt);

    a.web.evaluateJavascript("marker", null);
    // An error from a recognizer whose session already ended must dispatch nothing, so the marker
    // script stays last.
    shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_CLIENT);
    assertEquals("marker", js());

    bridge().sttStart("de");
    r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // A no-match error on a live session ends it with a single end event.
    shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    assertEquals(stt("end", ""), js());
  }

  @Test public void voiceTypingAsksForTheMicrophoneAndStopsOnPause() {
    addRecognizer();
    open(PAGE);
    // Without the microphone permission, starting asks for it and creates no recognizer yet.
    bridge().sttStart("fr");
    assertNull(a.stt);
    controller.pause();   // the permission dialog pauses the activity until it is answered
    // A denial ends the session at once with an end event.
    answer(MainActivity.REQ_MIC, Manifest.permission.RECORD_AUDIO, false);
    controller.resume();
    assertEquals(stt("end", ""), js());
    bridge().sttStart("fr");
    controller.pause();
    answer(MainActivity.REQ_MIC, Manifest.permission.RECORD_AUDIO, true);
    controller.resume();
    SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // After a grant the pending start goes ahead with the language mapped, here fr to fr-FR.
    assertEquals("fr-FR", shadowOf(r).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    bridge().sttStop();
    // Stopping only stops listening; the recognizer is kept until pause releases it.
    assertSame(r, a.stt);

    controller.pause();
    // Pausing destroys the recognizer, clears it and tells the page the session ended.
    assertTrue(shadowOf(r).isDestroyed());
    assertNull(a.stt);
    assertEquals(stt("end", ""), js());
  }

  @Test public void mapLangPicksByPrefixWithTurkishDefault() {
    // Matching is by language prefix, case-insensitive; unknown languages and null fall back to
    // Turkish.
    assertEquals("en-US", MainActivity.mapLang("EN-gb"));
    assertEquals("de-DE", MainActivity.mapLang("de"));
    assertEquals("fr-FR", MainActivity.mapLang("fr-CA"));
    assertEquals("tr-TR", MainActivity.mapLang("es"));
    assertEquals("tr-TR", MainActivity.mapLang(null));
  }
}
