/*
 * Validates and stores a widget snapshot JSON in shared preferences, plus a portrait PNG and a set
 * of stage-frame PNGs in the app's files directory, and reads them back for rendering. Reads go
 * through current, which replays need decay from the stored "at" time up to now in 15-minute steps
 * and rewrites status and mood from the decayed needs. msUntilUrgent projects, from that decayed
 * view, how long until an awake need reaches 20, which WidgetWorker uses to time its one-time
 * refresh. The write and read sides share only the preference key and the fixed file names.
 */
package com.beldadex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

// Snapshot-JSON in, värden ut. Validerar alltid, sparar bara om giltig.
final class WidgetStore {

  static final String PREFS = "beldadex_widget";
  static final String KEY = "snap";
  static final String[] NEEDS = {"hunger","thirst","energy","love","clean","health"};
  static final int MAX_JSON = 16 * 1024;
  /**
   * Checked against the Base64 string length in characters, not the decoded byte count.
   */
  static final int MAX_PNG_B64 = 2 * 1024 * 1024;

  // Stage-frames: högst tio, och gräns för hela Base64-strängen.
  static final int MAX_FRAMES = 10;
  /**
   * Applies to the whole comma-joined string, so ten frames average at most 160,000 characters
   * each.
   */
  static final int MAX_FRAMES_B64 = 1_600_000;

  // Spara ny snapshot. false = ogiltig snapshot, eller porträttdata som inte
  // kunde avkodas/skrivas.
  static boolean save(Context ctx, String json, String portraitB64) {
    if (json == null || json.length() > MAX_JSON) return false;
    JSONObject o;
    try {
      o = new JSONObject(json);
      // optInt gives 0 when "v" is missing, so a snapshot without a version is rejected too.
      // savedAt is only stamped here; decay reads "at", not savedAt.
      if (o.optInt("v") != 1 || !o.has("needs")) return false;
      o.put("savedAt", System.currentTimeMillis());
    } catch (Exception e) { return false; }

    SharedPreferences.Editor ed =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    // The snapshot is committed before the portrait is examined, so every later false return still
    // leaves the new snapshot stored.
    ed.putString(KEY, o.toString()).apply();

    if (portraitB64 != null && !portraitB64.isEmpty()) {
      if (portraitB64.length() > MAX_PNG_B64) return true; // bild ogiltig, snapshot ändå
      byte[] png;
      // Malformed Base64 returns false even though the snapshot has already been stored.
      try { png = Base64.decode(portraitB64, Base64.DEFAULT); }
      catch (IllegalArgumentException e) { return false; }
      // Inte ett riktigt PNG? Rör aldrig befintlig giltig cache.
      if (png.length <= 8 || (png[0] & 0xFF) != 0x89 || png[1] != 'P'
          || png[2] != 'N' || png[3] != 'G') return true;
      BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inJustDecodeBounds = true;
      // With inJustDecodeBounds only the header is read and no bitmap is allocated, so a large
      // image is rejected without loading its pixels.
      BitmapFactory.decodeByteArray(png, 0, png.length, opt);
      // Height has only an upper bound, so 1024x1024 passes while 1025 pixels wide is refused,
      // leaving the earlier portrait.png in place.
      if (opt.outWidth <= 0 || opt.outWidth > 1024 || opt.outHeight > 1024)
        return true;
      // Atomisk cache: tmp + rename, så widget-läsaren aldrig ser ett halvt PNG.
      File tmp = new File(ctx.getFilesDir(), "portrait.tmp");
      // A failed write returns false before the rename, so portrait.png is untouched.
      try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(png); }
      catch (Exception e) { return false; }
      tmp.renameTo(new File(ctx.getFilesDir(), "portrait.png"));
    }
    return true;
  }

  // Spara stage-frames som bilder. Format: PNG som Base64 separerade med
  // komma, 2..10 frames.
  static boolean saveFrames(Context ctx, String frameB64) {
    // split drops trailing empty strings, so "a,b," still yields two parts.
    if (frameB64 == null || frameB64.isEmpty() || frameB64.length() > MAX_FRAMES_B64) return false;
    String[] parts = frameB64.split(",");
    if (parts.length < 2 || parts.length > MAX_FRAMES) return false;

    // Every frame is decoded and checked before the disk is touched, so one bad frame leaves the
    // previous set intact.
    byte[][] decoded = new byte[parts.length][];
    for (int i = 0; i < parts.length; i++) {
      byte[] png;
      try {
        png = Base64.decode(parts[i], Base64.DEFAULT);
      } catch (IllegalArgumentException e) {
        return false;
      }
      if (png.length <= 8 || (png[0] & 0xFF) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G')
        return false;

      BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(png, 0, png.length, opt);
      // Frames are limited to 512 pixels per side, half the portrait limit.
      if (opt.outWidth <= 0 || opt.outWidth > 512 || opt.outHeight > 512) return false;
      decoded[i] = png;
    }

    File dir = new File(ctx.getFilesDir(), "wframes");
    if (!dir.exists() && !dir.mkdirs()) return false;
    File[] old = dir.listFiles();
    // Old files are cleared first because frames() reads f0, f1, … in sequence; replacing five
    // frames with three would otherwise leave f3 and f4 behind and show them.
    if (old != null) for (File f : old) f.delete();

    try {
      for (int i = 0; i < decoded.length; i++) {
        // Names are consecutive from f0, matching the order frames() expects.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "f" + i + ".png"))) {
          out.write(decoded[i]);
        }
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  // Läs de sparade stage-frames i ordning. Null om färre än två kunde läsas.
  static Bitmap[] frames(Context ctx) {
    File dir = new File(ctx.getFilesDir(), "wframes");
    ArrayList<Bitmap> list = new ArrayList<>();
    // Reading stops at the first missing or undecodable file, so only a consecutive prefix is
    // returned.
    for (int i = 0; i < MAX_FRAMES; i++) {
      File f = new File(dir, "f" + i + ".png");
      if (!f.exists()) break;
      Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
      if (b == null) break;
      list.add(b);
    }
    // The two-frame minimum matches the minimum saveFrames accepts.
    return list.size() >= 2 ? list.toArray(new Bitmap[0]) : null;
  }

  // 0 = day (07-17), 1 = dusk (17-21), 2 = night/sleep/lights off.
  static int timeOfDay(JSONObject snap, long now) {
    if (snap != null && (snap.optBoolean("lightsOff") || snap.optBoolean("asleep"))) return 2;
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(now);
    // Uses the device's default time zone; 17:00 gives 1, 21:00 and 06:59 give 2.
    int h = cal.get(Calendar.HOUR_OF_DAY);
    if (h >= 7 && h < 17) return 0;
    if (h >= 17 && h < 21) return 1;
    return 2;
  }

  // Läs det sparade porträttet i originalstorlek; null om det saknas.
  static Bitmap portrait(Context ctx) {
    File f = new File(ctx.getFilesDir(), "portrait.png");
    if (!f.exists()) return null;
    BitmapFactory.Options o = new BitmapFactory.Options();
    // A sample size of 1 means no downsampling.
    o.inSampleSize = 1;
    return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
  }

  // Läsning med decay fram till nu, så att widgeten inte visar gamla värden
  // även om appen inte körts på länge. Beräknas i steg om 15 min.
  static JSONObject current(Context ctx) {
    SharedPreferences p =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Null when no snapshot has ever been saved.
    String raw = p.getString(KEY, null);
    if (raw == null) return null;
    try {
      JSONObject o = new JSONObject(raw);
      // Decay runs on a fresh parse and the stored string is never rewritten, so each read replays
      // the whole span from the original "at". Parse or decay errors, such as a missing needs
      // object, yield null.
      decay(o, System.currentTimeMillis());
      return o;
    } catch (Exception e) { return null; }
  }

  // Natt 21:00-07:00, annars dag.
  static boolean isNight(long at) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(at);
    int h = c.get(Calendar.HOUR_OF_DAY);
    return h >= 21 || h < 7;
  }

  /**
   * Mutates o in place: the five needs, asleep, and, when txt exists, status and moodEmoji; health
   * is never changed.
   */
  static void decay(JSONObject o, long now) throws Exception {
    // A missing "at" makes elapsed zero, so only rounding and the status rewrite happen.
    long at = o.optLong("at", now);
    if ("egg".equals(o.optString("stage"))) return; // ägg decayar inte
    JSONObject n = o.getJSONObject("needs");
    String st = o.optString("stage");
    boolean asleep = o.optBoolean("asleep");
    boolean baby = st.equals("baby") || st.equals("toddler");
    // These defaults apply only to needs absent from the snapshot.
    double h = n.optDouble("hunger", 70), th = n.optDouble("thirst", 80),
           e = n.optDouble("energy", 80), l = n.optDouble("love", 70),
           c = n.optDouble("clean", 90);
    // Högst 3 dygn räknas.
    long elapsed = Math.max(0, Math.min(now - at, 3L * 24 * 3600_000));
    int STEP = 15 * 60_000;
    for (long done = 0; done < elapsed; done += STEP) {
      // The last step can be shorter: 40 minutes runs as 15, 15 and 10.
      int s = (int) Math.min(STEP, elapsed - done);
      // Fraction of an hour; a full step is 900,000 / 3,600,000 = 0.25 h.
      double hr = s / 3.6e6;
      // An awake adult loses 5.5 × 0.25 = 1.375 thirst per full step.
      th = clamp(th - (asleep ? 1.5 : baby ? 6.5 : 5.5) * hr);
      if (asleep) { // sover
        e = clamp(e + 7 * hr); h = clamp(h - 2.5 * hr); l = clamp(l - 1 * hr);
        // "at" advances with each step, so waking is judged on the simulated clock, not the real
        // one.
        if (e >= 100 && !isNight(at)) asleep = false; // utvilad på dagen: vaknar
      } else {
        h = clamp(h - (baby ? 7 : 5.5) * hr);
        e = clamp(e - (baby ? 6 : 4) * hr);
        l = clamp(l - 3 * hr);
        // Sleep takes effect from the next step, giving energy recovery at 7 per hour.
        if (e < 8) asleep = true; // somnar av sig själv
      }
      c = clamp(c - 2 * hr);
      at += s;
    }
    n.put("hunger", Math.round(h)); n.put("thirst", Math.round(th));
    n.put("energy", Math.round(e)); n.put("love", Math.round(l));
    n.put("clean", Math.round(c));
    o.put("asleep", asleep);
    // Statusraden följer den decayade vyn: sover > sjuk > lägsta behovet
    // under 30, annars "ok". Saknas txt behålls den lagrade statusen orörd.
    JSONObject txt = o.optJSONObject("txt");
    if (txt != null) {
      // Uses the rounded values just written, so the < 30 and < 20 thresholds see whole numbers.
      String low = lowest(n);
      String line;
      if (asleep) line = txt.optString("sleep");
      else if (o.optBoolean("sick")) line = txt.optString("sick");
      else if (n.optInt(low) < 30) line = txt.optString(low);
      else line = txt.optString("ok");
      if (!line.isEmpty()) o.put("status", line);
      // Ansiktsuttrycket följer samma läge: sover → sömnig, lägsta behovet
      // under 20 → ledsen, annars orört.
      if (asleep) o.put("moodEmoji", "😪");
      else if (n.optInt(low) < 20) o.put("moodEmoji", "😢");
    }
  }

  // Lägsta behovet, health undantaget; vid lika värde vinner det som kommer
  // först i NEEDS.
  static String lowest(JSONObject n) {
    // Starting lo at 101 guarantees a pick even when every need is 100; missing needs count as
    // 100.
    String best = "hunger"; int lo = 101;
    for (String k : NEEDS) {
      if (k.equals("health")) continue;
      int v = n.optInt(k, 100);
      if (v < lo) { lo = v; best = k; }
    }
    return best;
  }

  // Tid i ms tills något behov når 20 vid vaken drift; -1 = ingen snapshot,
  // ägg, sover, saknade behov eller redan akutläge.
  static long msUntilUrgent(JSONObject snap) {
    if (snap == null || "egg".equals(snap.optString("stage"))
        || snap.optBoolean("asleep")) return -1;
    JSONObject n = snap.optJSONObject("needs");
    if (n == null) return -1;
    boolean baby = snap.optString("stage").equals("baby")
        || snap.optString("stage").equals("toddler");
    // {värde, drift/h} per behov, räknat som vaken.
    double[][] v = {
        {n.optDouble("hunger"), baby ? 7 : 5.5},
        {n.optDouble("thirst"), baby ? 6.5 : 5.5},
        {n.optDouble("love"), 3},
        {n.optDouble("clean"), 2}};
    double best = Double.MAX_VALUE;
    for (double[] it : v) {
      // A missing need gives NaN, which fails this test but makes best NaN, and the cast then
      // returns 0, which the scheduler skips.
      if (it[0] <= 20) return -1; // redan akut
      // Hours until the need reaches 20: an adult with hunger 50 gets 30 / 5.5 ≈ 5.45 h, and the
      // smallest such value wins; energy is not projected.
      best = Math.min(best, (it[0] - 20) / it[1]);
    }
    return (long) (best * 3600_000);
  }

  /**
   * Clamps to the range 0–100.
   */
  static double clamp(double v) { return Math.max(0, Math.min(100, v)); }
}
