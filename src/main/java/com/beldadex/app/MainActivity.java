/*
 * Hosts the web app in one WebView inside a SwipeRefreshLayout, keeping https pages of HOST and
 * its subdomains in the app and sending every other link to another app. createWeb builds and
 * wires the WebView, and the page clients keep curUrl current so the NativeBridge methods can
 * check the page's origin before acting. Camera, microphone, file-chooser and speech requests wait
 * in fields (pendingPerm, fileCb, sttPendingLang) until onRequestPermissionsResult or
 * onActivityResult answers them. Speech results go back to the page as 'beldadex-stt' window
 * events, and widget data from the page goes to WidgetStore and WidgetRender. A crashed renderer
 * is replaced by a new WebView, with a one-minute brake against crash loops.
 */
package com.beldadex.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.splashscreen.SplashScreen;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <p>Web uygulamasını bir WebView içinde sunan tek ekranlı aktivite.</p>
 *
 * <p>Yalnız kendi alan adımız (ve alt alanları) içeride açılır; diğer
 * bağlantılar dış uygulamada açılır. Bağlantı hatasında çevrimdışı sayfa
 * gösterilir.</p>
 */
public class MainActivity extends Activity {

  /** Uygulamanın açıldığı ana sayfa. */
  static final String START = "https://webapp.example/?src=apk2";
  /** Gezinmenin SINIRLANDIĞI alan adı (alt alanlar dahil). */
  static final String HOST = "webapp.example";
  /** Çevrimdışı yedek sayfa. */
  static final String OFFLINE = "file:///android_asset/offline.html";
  /** <input type=file> yanıtı (onActivityResult). */
  static final int REQ_FILE = 11;
  /** Web getUserMedia (onRequestPermissionsResult). */
  static final int REQ_PERM = 12;
  /** Sesli yazma mikrofon izni (onRequestPermissionsResult). */
  static final int REQ_MIC = 13;
  /** Tuval çökme döngüsü freni: bir dakika içindeki ikinci çökmede son URL'ye dönülmez; ana sayfa açılır. */
  static long lastCrashAt = 0;

  /**
   * createWeb replaces this field after a renderer crash, so micResult and sttEvent copy it into a
   * local before use.
   */
  WebView web;
  SwipeRefreshLayout swipe;
  /**
   * Each chooser callback must get exactly one value, so a new chooser first answers the old one
   * with null, and onActivityResult clears it after replying.
   */
  ValueCallback<Uri[]> fileCb;
  /**
   * Only one request is held, so a second getUserMedia request before the dialog's answer replaces
   * the first.
   */
  PermissionRequest pendingPerm;
  /**
   * Current recognition session or null; destroyStt and the listener's finish both clear it before
   * destroying, so neither destroys a recognizer the other has already handled.
   */
  SpeechRecognizer stt;
  /** Mikrofon izni DİYALOĞU açıkken saklanan dil; cevapta izne göre başla/hata üret. */
  String sttPendingLang = null;
  /** Son yüklenen URL; köprü çağrıları bunu başka iş parçacıklarından okur. */
  volatile String curUrl = null;

  /** Yalnız https + HOST (veya alt alanı) kabul edilir. */
  static boolean ours(Uri u) {
    if (u == null) return false;
    String h = u.getHost();
    return "https".equals(u.getScheme())
        && h != null
        && (h.equals(HOST) || h.endsWith("." + HOST));
  }

  @Override protected void onCreate(Bundle saved) {
    // The splash screen is installed before super.onCreate, as the splash library requires.
    SplashScreen.installSplashScreen(this);
    super.onCreate(saved);

    swipe = new SwipeRefreshLayout(this);
    // The lambda reads the web field when it fires, so it still reaches the new WebView after
    // createWeb replaces it.
    swipe.setOnRefreshListener(() -> web.reload());
    // Sayfa en üstte değilken aşağı çekmek yenileme tetiklemez.
    swipe.setOnChildScrollUpCallback((p, child) -> web.getScrollY() > 0);
    swipe.setEnabled(false);  // yalnız çevrimdışı ekranda etkinleşir (onPageFinished)
    swipe.setBackgroundColor(Color.parseColor("#2a2150"));
    // Sistem çubukları, klavye ve çentik için dolgu uygula.
    swipe.setOnApplyWindowInsetsListener((v, insets) -> {
      // From API 30 the typed insets API merges system bars, keyboard and cutout into one Insets;
      // older releases use the system-window insets.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets b = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.ime()
                | WindowInsets.Type.displayCutout());
        v.setPadding(b.left, b.top, b.right, b.bottom);
      } else {
        v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      // The insets are returned unconsumed, so the WebView child still receives them after the
      // padding is applied.
      return insets;
    });
    setContentView(swipe);

    // createWeb adds the new WebView to swipe, so swipe must exist before this call.
    createWeb();

    // On recreation the saved back/forward state is restored and the launch intent is ignored;
    // only a fresh start looks at the intent's link.
    if (saved != null) {
      web.restoreState(saved);          // aktivite yeniden yaratıldıysa durumu geri yükle
    } else {
      Uri launch = getIntent() != null ? getIntent().getData() : null;
      // Gelen link bizimse onu aç; değilse ana sayfa.
      web.loadUrl(ours(launch) ? launch.toString() : START);
    }
  }

  /**
   * WebView'i oluşturur ve yapılandırır; {@link #onCreate} içinde ve tuval
   * süreci çöktükten sonra kullanılır.
   *
   * <p>Dikkat: eski tuval önceden {@code swipe} içinden çıkarılmalı ve
   * {@code destroy()} ile yok edilmelidir.</p>
   */
  void createWeb() {
    web = new WebView(this);
    web.setBackgroundColor(Color.parseColor("#17132b"));
    // The WebView fills swipe.
    swipe.addView(web, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setGeolocationEnabled(false);          // konum yok
    s.setAllowFileAccess(false);             // yerel dosya erişimi kapalı
    s.setAllowContentAccess(true);
    s.setSupportMultipleWindows(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    // Karışık (http) içerik engellenir.
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Web'in uygulamayı tanıması için kullanıcı aracısına uygulama etiketi eklenir.
    s.setUserAgentString(s.getUserAgentString() + " BeldaDexApp/" + BuildConfig.VERSION_NAME);

    // Çerezler kabul edilir; üçüncü taraf çerezleri engellenir.
    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    // The third-party cookie setting applies per WebView, so it is set again on each WebView built
    // after a crash.
    cm.setAcceptThirdPartyCookies(web, false);
    // Service worker ayarları WebView ayarlarından ayrıdır; içerik erişimini burada da aç.
    ServiceWorkerController.getInstance()
        .getServiceWorkerWebSettings().setAllowContentAccess(true);

    // Widget ve sesli yazma için yerel köprü.
    web.addJavascriptInterface(new NativeBridge(), "BeldaDexNative");

    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
        // curUrl is updated on page start, on history changes and on page finish, so the bridge's
        // origin checks also follow single-page navigations.
        curUrl = url;
      }

      // History API ile yapılan SPA gezintilerini de takip et.
      @Override public void doUpdateVisitedHistory(WebView v, String url, boolean isReload) {
        curUrl = url;
      }

      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Returning false lets the WebView load our own links itself; returning true after
        // openExternal cancels the in-app load.
        if (ours(u)) return false;              // içeride kal
        openExternal(u);                        // dış bağlantılar dış uygulamada
        return true;
      }

      @Override public void onPageFinished(WebView v, String url) {
        curUrl = url;
        // Stops the spinner that a pull-to-refresh reload started.
        swipe.setRefreshing(false);
        // Aşağı çekip yenileme yalnız çevrimdışı sayfada etkin.
        swipe.setEnabled(url != null && url.startsWith(OFFLINE));
        // The flush writes cookies to storage, so a session survives the process being killed.
        CookieManager.getInstance().flush();
      }

      /**
       * Tuval süreci öldüğünde yeni bir WebView kurar ve son URL'yi ya da, bir
       * dakika içinde tekrar çöktüyse, ana sayfayı yükler. {@code true} dönmek
       * uygulamanın da kapanmasını önler.
       */
      @Override
      public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
        // Only the WebView held in web is rebuilt; a crash reported for a view that was already
        // replaced is just acknowledged.
        if (v != web) return true;              // eski bir tuval çöktü
        long now = System.currentTimeMillis();
        // lastCrashAt is static, so the window spans activity recreation; example: the first crash
        // resumes curUrl, a second at 40 s is a storm and loads START, and a crash 90 s after that
        // resumes again.
        boolean storm = now - lastCrashAt < 60_000;
        lastCrashAt = now;
        String resume = storm ? null : curUrl;  // çökme döngüsünde son URL'ye dönme
        // Recognition is torn down without an 'end' event because the page that would receive it
        // is gone.
        destroyStt(false);
        swipe.removeView(v);
        v.destroy();

        createWeb();
        // resume is checked again with ours, so a crash while the offline page or another
        // non-https page was current still lands on START.
        web.loadUrl(resume == null || !ours(Uri.parse(resume)) ? START : resume);
        // Returning true tells the system the loss was handled, so the app process is not killed
        // with the renderer.
        return true;
      }

      /** Yalnız ana çerçeve hatalarında çevrimdışı sayfayı göster. */
      @Override
      public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Failed subresources are ignored; only a failed main document loads the offline page, and
        // its onPageFinished then turns pull-to-refresh on.
        if (req.isForMainFrame()) {
          v.loadUrl(OFFLINE);
        }
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
          FileChooserParams p) {
        // A previous chooser that is still open is answered with null first, since every callback
        // has to be resolved.
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb;
        try {
          startActivityForResult(p.createIntent(), REQ_FILE);
          return true;
        } catch (ActivityNotFoundException e) {
          fileCb = null;
          // fileCb is cleared before returning false, which reports that no chooser was shown.
          return false;
        }
      }

      /** getUserMedia (kamera/mikrofon): yalnız KENDİ HOST, çalışma zamanı izninden sonra. */
      @Override public void onPermissionRequest(PermissionRequest req) {
        // The work is posted to the UI thread, where the permission checks run and the dialog is
        // shown.
        runOnUiThread(() -> {
          if (!ours(req.getOrigin())) { req.deny(); return; }
          List<String> want = new ArrayList<>();
          // Only audio and video capture map to Android permissions; other resources add nothing
          // here, and grant never grants them.
          for (String r : req.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r))
              want.add(Manifest.permission.RECORD_AUDIO);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r))
              want.add(Manifest.permission.CAMERA);
          }
          List<String> need = new ArrayList<>();
          for (String perm : want) {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) need.add(perm);
          }
          // If every needed permission is already held, the request is answered at once and no
          // dialog appears.
          if (need.isEmpty()) { grant(req); return; }
          // Otherwise the request waits in pendingPerm until onRequestPermissionsResult passes it
          // to grant.
          pendingPerm = req;
          requestPermissions(need.toArray(new String[0]), REQ_PERM);
        });
      }

      /** Konum izni her zaman reddedilir. */
      @Override
      public void onGeolocationPermissionsShowPrompt(String origin,
          GeolocationPermissions.Callback cb) {
        // Passing false for retain means the same origin is asked again next time and refused
        // again.
        cb.invoke(origin, false, false);
      }
    });

    web.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> {
      Uri u = Uri.parse(url);
      // Download URLs that are not https, such as http or data URLs, are not queued; they go to
      // another app instead.
      if (!"https".equals(u.getScheme())) { openExternal(u); return; }
      try {
        DownloadManager.Request r = new DownloadManager.Request(u);
        r.setMimeType(mimeType);
        r.addRequestHeader("User-Agent", userAgent);
        String cookies = CookieManager.getInstance().getCookie(url);
        // Çerezler yalnız kendi alan adımıza gönderilir.
        if (cookies != null && ours(u)) r.addRequestHeader("Cookie", cookies);
        r.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file name comes from URLUtil.guessFileName using the Content-Disposition, the URL
        // and the MIME type, and the file goes to the public Downloads folder.
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
            URLUtil.guessFileName(url, contentDisposition, mimeType));
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);
        Toast.makeText(this, "İndiriliyor…", Toast.LENGTH_SHORT).show();
      } catch (Exception e) {
        // Any failure while building or queuing the request falls back to opening the link in
        // another app.
        openExternal(u);
      }
    });
  }

  /**
   * Reads the current permission state instead of the dialog result, so one method serves both the
   * immediate and the post-dialog path; example: a request for audio and video with only
   * RECORD_AUDIO held is granted audio alone, and with neither it is denied.
   */
  void grant(PermissionRequest req) {
    List<String> ok = new ArrayList<>();
    for (String r : req.getResources()) {
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
          && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED) ok.add(r);
      if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
          && checkSelfPermission(Manifest.permission.CAMERA)
          == PackageManager.PERMISSION_GRANTED) ok.add(r);
    }
    if (ok.isEmpty()) req.deny(); else req.grant(ok.toArray(new String[0]));
  }

  /** Mikrofon izni sonucunu web'e 'beldadex-mic' olayıyla bildirir. */
  void micResult(boolean granted) {
    WebView w = web;
    if (w != null) {
      // Example: granted true injects window.dispatchEvent(new
      // CustomEvent('beldadex-mic',{detail:{granted:true}})).
      w.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('beldadex-mic',{detail:{granted:"
              + granted + "}}))", null);
    }
  }

  /** Web dil kodunu konuşma tanıma dil etiketine çevirir. */
  static String mapLang(String code) {
    // Matching is by lowercase prefix; example: "EN-gb" gives en-US, "de" gives de-DE, and null,
    // an empty code or "es" all give tr-TR.
    String c = code == null ? "" : code.toLowerCase();
    if (c.startsWith("en")) return "en-US";
    if (c.startsWith("de")) return "de-DE";
    if (c.startsWith("fr")) return "fr-FR";
    return "tr-TR";
  }

  /**
   * Sesli yazma olayını web'e 'beldadex-stt' olarak iletir:
   * { type: 'partial'|'final'|'error'|'end', text?, code? }.
   */
  void sttEvent(String type, String text, String code) {
    WebView w = web;
    if (w == null) return;
    try {
      // Because the detail is built with JSONObject, quotes and other special characters in
      // recognized text are escaped inside the injected script.
      JSONObject o = new JSONObject();
      o.put("type", type);
      if (text != null) o.put("text", text);
      if (code != null) o.put("code", code);
      w.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('beldadex-stt',{detail:" + o + "}))",
          null);
    } catch (Exception ignored) {
    }
  }

  /** Etkin tanıma oturumunu iptal edip kapatır; istenirse 'end' olayı gönderir. */
  void destroyStt(boolean notifyEnd) {
    SpeechRecognizer s = stt;
    // stt is cleared before cancel and destroy, so a listener callback fired during teardown sees
    // another session and its finish does not destroy the recognizer again.
    stt = null;
    if (s != null) {
      try { s.cancel(); } catch (Exception ignored) { }
      try { s.destroy(); } catch (Exception ignored) { }
      // 'end' is sent only when a session existed, so calling this with nothing active sends
      // nothing.
      if (notifyEnd) sttEvent("end", null, null);
    }
  }

  /** Verilen dilde yeni bir tanıma oturumu başlatır; önceki oturum kapatılır. */
  void startStt(String bcp47) {
    // Passing true tells the page that its previous session ended before the new one begins.
    destroyStt(true);                 // eski oturumu kapat
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      // Without a recognition service the page still gets an error followed by end, the same pair
      // every failure path here sends.
      sttEvent("error", null, "unavailable");
      sttEvent("end", null, null);
      return;
    }
    try {
      final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(this);
      // The recognizer is stored before startListening, so the catch below can tear it down
      // through destroyStt if setup fails.
      stt = recognizer;
      recognizer.setRecognitionListener(new RecognitionListener() {
        // Once set, the flag drops any later partial, final or error callbacks and makes finish
        // run only once.
        boolean over = false;         // 'end' olayının bir kez gönderilmesini sağlar
        void finish() {
          if (over) return;
          over = true;
          // If a newer session has replaced this one, or destroyStt has already cleared stt, the
          // recognizer is not destroyed here.
          if (stt == recognizer) {     // hâlâ güncel oturumsa kapat
            stt = null;
            try { recognizer.destroy(); } catch (Exception ignored) { }
          }
          sttEvent("end", null, null);
        }
        @Override public void onReadyForSpeech(Bundle p) { }
        @Override public void onBeginningOfSpeech() { }
        @Override public void onRmsChanged(float v) { }
        @Override public void onBufferReceived(byte[] b) { }
        @Override public void onEndOfSpeech() { }
        @Override public void onEvent(int t, Bundle p) { }
        @Override public void onPartialResults(Bundle p) {
          if (over) return;
          ArrayList<String> m = p == null ? null
              : p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          // Empty partial strings are dropped, while an empty final string is still sent.
          if (m != null && !m.isEmpty() && m.get(0) != null && !m.get(0).isEmpty()) {
            sttEvent("partial", m.get(0), null);
          }
        }
        @Override public void onResults(Bundle p) {
          if (over) return;
          ArrayList<String> m = p == null ? null
              : p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          if (m != null && !m.isEmpty() && m.get(0) != null) {
            sttEvent("final", m.get(0), null);
          }
          // finish runs even when no result text arrived, so every final outcome is followed by
          // end.
          finish();
        }
        @Override public void onError(int code) {
          if (over) return;
          // The SpeechRecognizer error code is passed through as its decimal string.
          sttEvent("error", null, String.valueOf(code));
          finish();
        }
      });
      Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, bcp47);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, bcp47);
      // Partial results feed the 'partial' events; three alternatives are requested but only the
      // first is ever forwarded.
      i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
      i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
      i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
      i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
      recognizer.startListening(i);
    } catch (Exception e) {
      // destroyStt is called with false because the error and end events are sent right after.
      destroyStt(false);
      sttEvent("error", null, "start");
      sttEvent("end", null, null);
    }
  }

  /** Bağlantıyı dış uygulamada açar; uygun uygulama yoksa sessizce geçer. */
  void openExternal(Uri u) {
    try {
      // The BROWSABLE category limits the target to activities that accept links from a browser.
      startActivity(new Intent(Intent.ACTION_VIEW, u)
          .addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException ignored) {
    }
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    // getUserMedia izni: bekleyen isteği yanıtla.
    if (code == REQ_PERM && pendingPerm != null) {
      // grant checks each permission again, so a partial approval grants only the approved
      // resources and a full refusal denies the request.
      grant(pendingPerm);
      pendingPerm = null;
    }
    // Sesli yazma mikrofon izni: sonucu bildir; bekleyen dil varsa tanımayı
    // başlat ya da hata gönder.
    if (code == REQ_MIC) {
      // Only the first result is read because REQ_MIC always asks for RECORD_AUDIO alone; an empty
      // result, as when the dialog is interrupted, counts as refused.
      boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
      micResult(granted);
      String lang = sttPendingLang;
      // The pending language is taken and cleared first, so a later result cannot start
      // recognition a second time.
      sttPendingLang = null;
      if (lang != null) {
        // When refused, the page gets the error code "9" and then end.
        if (granted) startStt(lang);
        else { sttEvent("error", null, "9"); sttEvent("end", null, null); }
      }
    }
  }

  @Override protected void onActivityResult(int req, int result, Intent data) {
    if (req == REQ_FILE && fileCb != null) {
      fileCb.onReceiveValue(
          WebChromeClient.FileChooserParams.parseResult(result, data));   // iptal → null
      // Clearing fileCb marks the chooser as answered, so a later onShowFileChooser does not
      // answer it again.
      fileCb = null;
      return;
    }
    // Other request codes go to the default handling.
    super.onActivityResult(req, result, data);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A link that arrives while the activity is running is loaded only if ours accepts it; any
    // other link is ignored.
    if (intent != null && ours(intent.getData())) {
      web.loadUrl(intent.getData().toString());
    }
  }

  @Override public void onBackPressed() {
    // Back moves through the WebView history first and leaves the activity only when there is
    // nothing to go back to.
    if (web.canGoBack()) web.goBack(); else super.onBackPressed();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Saves the back/forward list that onCreate restores when saved is not null.
    web.saveState(out);
  }

  @Override protected void onPause() {
    super.onPause();
    // sttPendingLang stays: the permission dialog itself pauses the activity, and its answer
    // starts recognition or reports the refusal.
    destroyStt(true);                 // tanımayı durdur ve mikrofonu bırak
    // Pausing the WebView lets it cut its work while hidden; onResume reverses this.
    web.onPause();
    // Cookies are flushed here too, because a process in the background may be killed.
    CookieManager.getInstance().flush();
  }

  @Override protected void onResume() {
    super.onResume();
    web.onResume();
  }

  @Override protected void onDestroy() {
    sttPendingLang = null;            // izin beklenirken saklanan dili unut
    // Recognition stops before the WebView is destroyed, without an end event, since no page
    // remains to receive it.
    destroyStt(false);
    web.destroy();
    super.onDestroy();
  }

  /**
   * JS köprüsü (window.BeldaDexNative): widget verisi ve sesli yazma. Widget
   * güncellemeleri yalnız kendi alan adımızdayken ve en fazla 5 sn'de bir
   * kabul edilir.
   */
  final class NativeBridge {
    /**
     * update and updateFrames keep separate timestamps, so each has its own 5-second window;
     * example: update at 0 s and updateFrames at 1 s both pass, and another update at 4 s is
     * dropped.
     */
    long last = 0;
    long lastFrames = 0;

    /** Widget kare verisini kaydeder ve widget'ları yeniler. */
    @JavascriptInterface
    public void updateFrames(String dataJson) {
      String u = curUrl;
      // Each call that changes state checks curUrl with ours again, because the interface is
      // reachable from whatever page the WebView is showing.
      if (u == null || !ours(Uri.parse(u))) return;
      long now = System.currentTimeMillis();
      // The timestamp moves only when a call passes; example: calls arriving every 3 s get through
      // every other time, at 0, 6 and 12 s.
      if (now - lastFrames < 5000) return;
      lastFrames = now;
      Context app = getApplicationContext();
      // Widgets are redrawn only when saveFrames returns true.
      if (WidgetStore.saveFrames(app, dataJson)) WidgetRender.updateAll(app);
    }

    @JavascriptInterface
    public void update(String dataJson, String metaJson) {
      String u = curUrl;
      if (u == null || !ours(Uri.parse(u))) return;
      long now = System.currentTimeMillis();
      if (now - last < 5000) return;
      last = now;
      Context app = getApplicationContext();
      if (WidgetStore.save(app, dataJson, metaJson)) {
        WidgetRender.updateAll(app);
        // Unlike updateFrames, a successful save also schedules the refresh worker, but only when
        // WidgetRender.any reports placed widgets.
        if (WidgetRender.any(app)) WidgetWorker.schedule(app);
      }
    }

    // ── Sesli yazma köprüsü (STT) ────────────────────────────────────────

    /** Mikrofon izni verilmiş mi? */
    @JavascriptInterface
    public boolean micGranted() {
      return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED;
    }

    /** Mikrofon izni ister; sonuç 'beldadex-mic' olayıyla gelir. */
    @JavascriptInterface
    public void requestMic() {
      String u = curUrl;
      if (u == null || !ours(Uri.parse(u))) return;
      // The permission dialog must start on the UI thread, so the check and request are posted
      // there; a permission already held is reported at once with no dialog.
      runOnUiThread(() -> {
        if (micGranted()) { micResult(true); return; }
        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
      });
    }

    /** Bu cihazda konuşma tanıma var mı? */
    @JavascriptInterface
    public boolean sttAvailable() {
      return SpeechRecognizer.isRecognitionAvailable(MainActivity.this);
    }

    /** Sesli yazmayı başlatır; mikrofon izni yoksa önce izin istenir. */
    @JavascriptInterface
    public void sttStart(String lang) {
      String u = curUrl;
      if (u == null || !ours(Uri.parse(u))) return;
      // mapLang runs before posting, so the lambda captures the final tag; example: "fr" becomes
      // fr-FR.
      final String bcp47 = mapLang(lang);
      runOnUiThread(() -> {
        // Without the permission, a second sttStart before the answer replaces the parked tag, so
        // only the latest language starts.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
          sttPendingLang = bcp47;             // izin cevabında başlatılır
          requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
          return;
        }
        startStt(bcp47);
      });
    }

    /** Etkin oturumda dinlemeyi durdurur; başarısız olursa oturumu kapatır. */
    @JavascriptInterface
    public void sttStop() {
      // stopListening ends capture and lets the session close through onResults or onError, which
      // send end; with no session the call does nothing.
      runOnUiThread(() -> {
        if (stt != null) {
          try {
            stt.stopListening();
          } catch (Exception e) {
            // If stopping throws, the session is torn down and end is sent directly.
            destroyStt(true);
          }
        }
      });
    }

    /** Ana ekranda widget var mı? */
    @JavascriptInterface
    public boolean hasWidget() {
      return WidgetRender.any(getApplicationContext());
    }
  }
}
