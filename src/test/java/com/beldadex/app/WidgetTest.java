/*
 * Tests the home-screen widgets against stored pet snapshots: rendering of the small, wide and
 * large layouts, the decay replayed on each read, and the refresh workers that keep the widgets
 * current. Snapshots are built as JSON by pet() and stored through WidgetStore, then rendered
 * either through placed widgets on the shadow AppWidgetManager or directly through WidgetRender.
 * WorkManager runs with a synchronous executor so scheduled work can be inspected and triggered in
 * place. The expected numbers show needs falling about 5.5 points an hour for an adult, with
 * urgent work planned for when the lowest need reaches 20.
 */
package com.beldadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.SizeF;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  /**
   * One hour in milliseconds.
   */
  static final long H = 3600_000;
  Application app;
  ShadowAppWidgetManager widgets;

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The synchronous executor runs work inline, so a triggered worker has finished by the time
    // the next assertion runs.
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    widgets = shadowOf(AppWidgetManager.getInstance(app));
  }

  /** An awake adult snapshot taken now, with the given needs as key, value pairs. */
  static JSONObject pet(Object... needs) throws Exception {
    JSONObject n = new JSONObject();
    // Reads needs as name, value pairs; an odd number of arguments makes needs[i + 1] run past the
    // end and throw.
    for (int i = 0; i < needs.length; i += 2) n.put((String) needs[i], needs[i + 1]);
    return new JSONObject().put("v", 1).put("name", "Bulut").put("stage", "adult")
        .put("stageLabel", "Yetişkin").put("age", "3g").put("status", "Mutlu").put("coins", 12)
        .put("at", System.currentTimeMillis()).put("needs", n);
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  static boolean shown(View root, int id) {
    return root.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /**
   * A blank image of the given size, PNG-compressed and Base64-encoded without line breaks, as the
   * page would send it.
   */
  static String png(int w, int h) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  List<WorkInfo> work(String name) throws Exception {
    return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
  }

  @Test public void smallWidgetShowsNameStageAndLowestNeedChip() throws Exception {
    int id = widgets.createWidget(BabyWidgetSmall.class, R.layout.widget_small);
    View v = widgets.getViewFor(id);
    // Before any snapshot is stored the small widget shows the empty title and body.
    assertEquals(app.getString(R.string.w_empty_title), text(v, R.id.w_name));
    assertEquals(app.getString(R.string.w_empty_body), text(v, R.id.w_chip));

    assertTrue(WidgetStore.save(app, pet("hunger", 50, "thirst", 25).toString(), png(8, 8)));
    WidgetRender.updateAll(app);
    v = widgets.getViewFor(id);
    assertEquals("Bulut", text(v, R.id.w_name));
    // The chip names the lowest need: thirst 25 is below hunger 50.
    assertEquals("💧 25%", text(v, R.id.w_chip));
    assertTrue(shown(v, R.id.w_glow));
    assertTrue(shown(v, R.id.w_portrait));
    assertFalse(shown(v, R.id.w_anim));

    WidgetStore.saveFrames(app, png(8, 8) + "," + png(8, 8));
    // Once frames are stored the animation replaces the portrait, and an egg shows its hatch
    // progress instead of a need.
    WidgetStore.save(app, pet("hunger", 80).put("stage", "egg").put("hatch", 40).toString(), null);
    WidgetRender.updateAll(app);
    v = widgets.getViewFor(id);
    assertEquals("🥚 40%", text(v, R.id.w_chip));
    assertTrue(shown(v, R.id.w_anim));
    assertTrue(shown(v, R.id.w_ring));

    WidgetRender.In in = new WidgetRender.In();
    in.baby = pet();
    in.baby.remove("needs");
    v = WidgetRender.small(app, in).apply(app, null);
    // A snapshot with no needs at all shows the all-good chip.
    assertEquals(app.getString(R.string.w_all_good), text(v, R.id.w_chip));
  }

  @Test public void wideAndLargeWidgetsShowBarsStatusAndChips() throws Exception {
    // Pins the API level to 30, below Android 12, so the widget is built with its fixed layout
    // rather than the responsive one.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
    WidgetStore.save(app, pet("hunger", 50, "thirst", 25, "energy", 80, "love", 60, "clean", 90,
        "health", 100).toString(), null);
    int large = widgets.createWidget(BabyWidgetLarge.class, R.layout.widget_large);
    View v = widgets.getViewFor(large);
    assertEquals("Yetişkin · 3g", text(v, R.id.w_sub));
    assertEquals("🪙 12", text(v, R.id.w_coins));
    assertTrue(shown(v, R.id.w_status_flip));
    assertFalse(shown(v, R.id.w_status));
    // Need values are shown as bare numbers; the lowest one (thirst 25) is drawn in the accent
    // colour, the others in the normal text colour.
    assertEquals("25", text(v, R.id.w_val_thirst));
    assertEquals("100", text(v, R.id.w_val_health));
    assertEquals(app.getColor(R.color.w_accent), ((TextView) v.findViewById(R.id.w_val_thirst)).getCurrentTextColor());
    assertEquals(app.getColor(R.color.w_text), ((TextView) v.findViewById(R.id.w_val_hunger)).getCurrentTextColor());
    // With thirst and hunger lowest, the first action is feed, then love and clean.
    assertEquals(app.getString(R.string.w_act_feed), text(v, R.id.w_act1));
    assertEquals(app.getString(R.string.w_act_love), text(v, R.id.w_act2));
    assertEquals(app.getString(R.string.w_act_clean), text(v, R.id.w_act3));

    int wide = widgets.createWidget(BabyWidgetWide.class, R.layout.widget_wide);
    assertTrue(shown(widgets.getViewFor(wide), R.id.w_acts));
    Bundle opts = new Bundle();
    opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(wide, opts);
    // A minimum height of 120 is too short for the action row, so redrawing on the options change
    // hides it.
    new BabyWidgetWide().onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), wide, opts);
    assertFalse(shown(widgets.getViewFor(wide), R.id.w_acts));

    WidgetStore.save(app, pet().put("stage", "egg").put("hatch", 40)
        .put("hatchAt", System.currentTimeMillis() + H).toString(), null);
    WidgetRender.updateAll(app);
    v = widgets.getViewFor(large);
    assertTrue(shown(v, R.id.w_eggrow));
    assertFalse(shown(v, R.id.w_bars));
    assertEquals("40%", text(v, R.id.w_hatchpct));
  }

  @Test public void responsiveSizesPickTheLayoutOnAndroid12AndLater() throws Exception {
    WidgetRender.In in = new WidgetRender.In();
    in.baby = pet("hunger", 50);
    android.widget.RemoteViews rv = WidgetRender.largeResponsive(app, in);
    // The responsive view picks by size: 100x90 gets the small layout, 200x170 the wide one and
    // 200x250 the large one.
    assertEquals(R.layout.widget_small, rv.getRemoteViewsToApply(app, new SizeF(100, 90)).getLayoutId());
    assertEquals(R.layout.widget_wide, rv.getRemoteViewsToApply(app, new SizeF(200, 170)).getLayoutId());
    assertEquals(R.layout.widget_large, rv.getRemoteViewsToApply(app, new SizeF(200, 250)).getLayoutId());
  }

  @Test public void actionChipOpensTheAppOnItsAction() throws Exception {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
    WidgetStore.save(app, pet("hunger", 20).toString(), null);
    View chip = widgets.getViewFor(widgets.createWidget(BabyWidgetLarge.class, R.layout.widget_large))
        .findViewById(R.id.w_act1);
    chip.performClick();
    Intent tap = shadowOf(app).getNextStartedActivity();
    // The action chip opens the app on our host with the source and action as query parameters.
    String link = "https://" + MainActivity.HOST + "/?from=widget&act=feed";
    MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    assertEquals(link, shadowOf(a.web).getLastLoadedUrl());

    ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
    // The same link must load whether it starts the activity or reaches an already running one.
    running.newIntent(tap);
    assertEquals(link, shadowOf(running.get().web).getLastLoadedUrl());
  }

  @Test public void readsReplayTheDecaySinceTheSnapshot() throws Exception {
    // Backdating by four hours makes each read replay four hours of decay: hunger 40 falls by 4 x
    // 5.5 to 18, which is then the lowest need.
    JSONObject p = pet("hunger", 40, "thirst", 60, "energy", 80, "love", 60, "clean", 90)
        .put("at", System.currentTimeMillis() - 4 * H)
        .put("txt", new JSONObject().put("ok", "İyi").put("hunger", "Acıktım"));
    WidgetStore.save(app, p.toString(), null);
    View v = widgets.getViewFor(widgets.createWidget(BabyWidgetSmall.class, R.layout.widget_small));
    assertEquals("🍼 18%", text(v, R.id.w_chip));
    assertEquals("😢", text(v, R.id.w_mood));
    // The status text is taken from the snapshot's txt map for the lowest need.
    assertEquals("Acıktım", WidgetStore.current(app).getString("status"));
  }

  @Test public void placedWidgetsKeepTheRefreshWorkerPlanned() throws Exception {
    WidgetStore.save(app, pet("hunger", 50).toString(), null);
    int id = widgets.createWidget(BabyWidgetSmall.class, R.layout.widget_small);
    // Placing a widget plans a periodic refresh every 30 minutes.
    assertEquals(30 * 60_000, work(WidgetWorker.PERIODIC).get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    WorkInfo urgent = work(WidgetWorker.URGENT).get(0);
    // The urgent run is planned for when the lowest need reaches 20 plus one minute: hunger 50 to
    // 20 is 30 points at 5.5 an hour, plus 60 seconds, checked to within a second.
    assertEquals(30 * H / 5.5 + 60_000, urgent.getInitialDelayMillis(), 1000);

    WidgetStore.save(app, pet("hunger", 80, "thirst", 40).toString(), null);
    // Firing the urgent work redraws the widget from the new snapshot, where nothing is below 30,
    // and plans a fresh urgent run.
    WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(urgent.getId());
    assertEquals(app.getString(R.string.w_all_good), text(widgets.getViewFor(id), R.id.w_chip));
    WorkInfo next = work(WidgetWorker.URGENT).get(0);
    assertNotEquals(urgent.getId(), next.getId());
    // Thirst 40 is now the lowest, so 20 points at 5.5 an hour plus one minute.
    assertEquals(20 * H / 5.5 + 60_000, next.getInitialDelayMillis(), 1000);
  }

  @Test public void removingTheLastWidgetCancelsTheWorker() throws Exception {
    WidgetStore.save(app, pet("hunger", 50).toString(), null);
    // Enabling the widget provider plans the periodic work; disabling it (the last widget removed)
    // cancels both the periodic and the urgent work.
    new BabyWidgetWide().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    assertEquals(WorkInfo.State.ENQUEUED, work(WidgetWorker.PERIODIC).get(0).getState());
    new BabyWidgetWide().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    assertEquals(WorkInfo.State.CANCELLED, work(WidgetWorker.PERIODIC).get(0).getState());
    assertEquals(WorkInfo.State.CANCELLED, work(WidgetWorker.URGENT).get(0).getState());
  }

  @Test public void urgentNeedIsTheLowestUnder30WhileAwake() throws Exception {
    // Urgent means below 30 and lowest: love 29 wins over hunger 40, while exactly 30 does not
    // count.
    assertEquals("love", WidgetRender.urgentNeed(pet("hunger", 40, "love", 29)));
    assertNull(WidgetRender.urgentNeed(pet("hunger", 30)));
    // A sleeping pet, an egg and a missing snapshot never report an urgent need.
    assertNull(WidgetRender.urgentNeed(pet("hunger", 5).put("asleep", true)));
    assertNull(WidgetRender.urgentNeed(pet("hunger", 5).put("stage", "egg")));
    assertNull(WidgetRender.urgentNeed(null));
  }

  @Test public void actionsFollowTheLowestNeedsThenTheFallbacks() throws Exception {
    JSONObject p = pet("love", 10, "thirst", 20, "hunger", 40, "energy", 50, "clean", 90);
    // Actions come from the lowest needs first, one per action: love 10 gives love, thirst 20 and
    // hunger 40 together give one feed, energy 50 gives sleep.
    assertEquals(Arrays.asList("love", "feed", "sleep"), WidgetRender.actions(p, 3));
    // While asleep sleep is not offered, so the next need, clean, takes its place.
    assertEquals(Arrays.asList("love", "feed", "clean"), WidgetRender.actions(p.put("asleep", true), 3));
    // When few needs call for action the list is padded with fallbacks, here feed then love.
    assertEquals(Arrays.asList("feed", "love"), WidgetRender.actions(pet("hunger", 90), 2));
  }

  static long at(int hour) {
    Calendar c = Calendar.getInstance();
    // A fixed local date so the hour alone decides day or night, whatever day the test runs.
    c.set(2026, Calendar.MARCH, 10, hour, 0, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  @Test public void decayFallsAsleepAndWakesOnlyByDay() throws Exception {
    JSONObject p = pet("energy", 9).put("at", at(10));
    // Energy 9 drops to 7 in half an hour, low enough for the pet to fall asleep.
    WidgetStore.decay(p, at(10) + 30 * 60_000);
    assertTrue(p.getBoolean("asleep"));
    assertEquals(7, p.getJSONObject("needs").getInt("energy"));

    p = pet("energy", 99, "thirst", 50).put("asleep", true).put("at", at(10))
        .put("txt", new JSONObject().put("sleep", "Zzz").put("ok", "İyi"));
    // A daytime hour with energy 99 wakes the pet, switching status to the ok text; thirst drops
    // from 50 to 46 over that hour.
    WidgetStore.decay(p, at(11));
    assertFalse(p.getBoolean("asleep"));
    assertEquals("İyi", p.getString("status"));
    assertEquals(46, p.getJSONObject("needs").getInt("thirst"));

    p = pet("energy", 99).put("asleep", true).put("at", at(22))
        .put("txt", new JSONObject().put("sleep", "Zzz"));
    // At night the pet stays asleep even with full energy, keeping the sleep text and the sleepy
    // mood.
    WidgetStore.decay(p, at(23));
    assertTrue(p.getBoolean("asleep"));
    assertEquals("Zzz", p.getString("status"));
    assertEquals("😪", p.getString("moodEmoji"));
  }

  @Test public void msUntilUrgentProjectsTheFirstAwakeNeedToReach20() throws Exception {
    JSONObject p = pet("hunger", 50, "thirst", 100, "love", 100, "clean", 100);
    // 19_636_363 is 30 / 5.5 hours truncated to milliseconds: hunger 50 down to 20 for an adult.
    assertEquals(19_636_363, WidgetStore.msUntilUrgent(p));
    // As a baby the same 30 points take 30 / 7 hours, so babies decay faster.
    assertEquals((long) (30 / 7.0 * H), WidgetStore.msUntilUrgent(p.put("stage", "baby")));
    // A need already at 20, a sleeping pet and an egg all give -1, meaning no urgent time.
    assertEquals(-1, WidgetStore.msUntilUrgent(pet("hunger", 20, "thirst", 90, "love", 90, "clean", 90)));
    assertEquals(-1, WidgetStore.msUntilUrgent(p.put("asleep", true)));
    assertEquals(-1, WidgetStore.msUntilUrgent(pet().put("stage", "egg")));
  }

  @Test public void saveRefusesBadSnapshotsAndKeepsTheLastPortrait() throws Exception {
    // Snapshots of another version, over the size limit or missing required fields are refused and
    // nothing is stored.
    assertFalse(WidgetStore.save(app, pet().put("v", 2).toString(), null));
    assertFalse(WidgetStore.save(app, pet().put("pad", new String(new char[16 * 1024])).toString(), null));
    assertFalse(WidgetStore.save(app, new JSONObject().put("v", 1).toString(), null));
    assertNull(WidgetStore.current(app));

    assertTrue(WidgetStore.save(app, pet("hunger", 50).toString(), png(4, 4)));
    // An oversized image or Base64 text that is not an image still saves the snapshot but leaves
    // the stored portrait as it was.
    assertTrue(WidgetStore.save(app, pet("hunger", 50).toString(), png(1025, 4)));
    assertTrue(WidgetStore.save(app, pet("hunger", 50).toString(), "bm90IGEgcG5nIGF0IGFsbA=="));
    // Text that does not decode fails the call, yet the snapshot part is still stored, so hunger
    // reads 60 while the portrait stays 4 wide.
    assertFalse(WidgetStore.save(app, pet("hunger", 60).toString(), "A"));
    assertEquals(4, WidgetStore.portrait(app).getWidth());
    assertEquals(60, WidgetStore.current(app).getJSONObject("needs").getInt("hunger"));
  }

  @Test public void saveFramesRefusesBadSetsAndKeepsTheLastOne() throws Exception {
    String f = png(8, 8);
    // Three frames are accepted; a single frame, eleven frames, a frame 513 wide and text that
    // does not decode are refused, each leaving the last accepted set in place.
    assertTrue(WidgetStore.saveFrames(app, f + "," + f + "," + f));
    assertFalse(WidgetStore.saveFrames(app, f));
    assertFalse(WidgetStore.saveFrames(app, String.join(",", java.util.Collections.nCopies(11, f))));
    assertFalse(WidgetStore.saveFrames(app, f + "," + png(513, 8)));
    assertFalse(WidgetStore.saveFrames(app, f + ",%%%"));
    assertEquals(3, WidgetStore.frames(app).length);
    assertTrue(WidgetStore.saveFrames(app, f + "," + f));
    assertEquals(2, WidgetStore.frames(app).length);
  }
}
