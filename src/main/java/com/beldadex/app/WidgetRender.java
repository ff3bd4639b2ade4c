/*
 * Turns the pet's JSON snapshot into home-screen widget views for the small, wide and large
 * providers. updateAll loads the snapshot, animation frames or portrait and time of day once into
 * an In, then builds views for every pinned widget from it. Each size calls stage for the shared
 * portrait area; the wide and large layouts go through full, which adds the urgency status, coin
 * count, need bars or egg progress, and action chips. Taps go through open, which builds a deep
 * link into MainActivity that names the tapped action, if any. The class keeps no mutable state
 * apart from the ICON table, which is filled once when the class loads.
 */
package com.beldadex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stateless remote-view builder: small, wide and large responsive layouts, the shared portrait
 * stage (frame animation / static portrait / egg ring over a time-of-day scene), urgent glow,
 * action chips and deep-link pending intents.
 */
final class WidgetRender {

    /** 0 day, 1 dusk, anything else night. */
    static int sceneRes(int timeOfDay) {
        return timeOfDay == 0 ? R.drawable.widget_scene_day
                : timeOfDay == 1 ? R.drawable.widget_scene_dusk
                : R.drawable.widget_scene_night;
    }

    /** Inputs resolved once per update and shared by all widget instances. */
    static final class In {
        /**
         * The pet snapshot from WidgetStore.current; null means there is no pet yet, and every
         * builder then shows the empty state.
         */
        JSONObject baby;
        /**
         * Loaded only when frames is null, so when animation frames exist this stays null and the
         * frames take priority.
         */
        Bitmap pic;
        Bitmap[] frames;
        /**
         * Time-of-day index that sceneRes and the deco choice both read.
         */
        int tod;
    }

    /**
     * Matches the eight frame views w_f0 to w_f7 that stage fills by name.
     */
    static final int FRAME_SLOTS = 8;

    /**
     * Wide layouts show four bars; the large layout also shows clean and health, and each key must
     * have w_bar_ and w_val_ view ids.
     */
    static final String[] BARS4 = {"hunger", "thirst", "energy", "love"};
    static final String[] BARS6 = {"hunger", "thirst", "energy", "love", "clean", "health"};

    /**
     * Keyed by need name; used by the small chip and by the urgent status line.
     */
    static final Map<String, String> ICON = new HashMap<>();

    static {
        ICON.put("hunger", "🍼");
        ICON.put("thirst", "💧");
        ICON.put("energy", "⚡");
        ICON.put("love", "💜");
        ICON.put("clean", "🛁");
        ICON.put("health", "❤️");
    }

    /** Repaint every BeldaDex home-screen widget instance. */
    static void updateAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        In in = new In();
        in.baby = WidgetStore.current(context);
        // Frames are read only when a pet exists, and the portrait only when there are no frames,
        // so each update decodes at most one image source.
        in.frames = in.baby == null ? null : WidgetStore.frames(context);
        in.pic = in.frames == null ? WidgetStore.portrait(context) : null;
        in.tod = WidgetStore.timeOfDay(in.baby, System.currentTimeMillis());

        // One In is shared by all instances, so every widget shows the same snapshot from a single
        // read.
        for (int id : mgr.getAppWidgetIds(new ComponentName(context, BabyWidgetSmall.class))) {
            mgr.updateAppWidget(id, small(context, in));
        }
        for (int id : mgr.getAppWidgetIds(new ComponentName(context, BabyWidgetWide.class))) {
            // Wide widgets pass their options so that, below Android 12, the stored minimum height
            // can choose the short or the tall layout.
            mgr.updateAppWidget(id, wideResponsive(context, in, mgr.getAppWidgetOptions(id)));
        }
        for (int id : mgr.getAppWidgetIds(new ComponentName(context, BabyWidgetLarge.class))) {
            mgr.updateAppWidget(id, largeResponsive(context, in));
        }
    }

    /** True if the user has at least one BeldaDex widget pinned. */
    static boolean any(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // Adds the instance counts of all three providers; any pinned widget of any size makes the
        // result true.
        return mgr.getAppWidgetIds(new ComponentName(context, BabyWidgetSmall.class)).length
                + mgr.getAppWidgetIds(new ComponentName(context, BabyWidgetWide.class)).length
                + mgr.getAppWidgetIds(new ComponentName(context, BabyWidgetLarge.class)).length > 0;
    }

    /** Deep link into MainActivity, optionally carrying the tapped action. */
    static PendingIntent open(Context context, String act) {
        String url = "https://" + MainActivity.HOST + "/?from=widget" + (act == null ? "" : "&act=" + act);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is 1 for a plain open and 10 to 1009 for an action, because abs of a
        // remainder mod 1000 is 0 to 999, so action links never reuse the plain open's code.
        return PendingIntent.getActivity(context, act == null ? 1 : Math.abs(act.hashCode() % 1000) + 10, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---------------------------------------------------------------------------------------
    // Layout selection (responsive on 12+, snapped fallback below)
    // ---------------------------------------------------------------------------------------

    static RemoteViews wideResponsive(Context context, In in, Bundle opts) {
        // On Android 12 and later the launcher chooses among these views by the widget's current
        // size, so a resized wide widget can shrink to the small layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Map<SizeF, RemoteViews> sizes = new HashMap<>();
            sizes.put(new SizeF(80, 80), small(context, in));
            sizes.put(new SizeF(170, 100), wide(context, in, false));
            sizes.put(new SizeF(170, 160), wide(context, in, true));
            return new RemoteViews(sizes);
        }
        // A missing option reads as 0 and counts as tall. For example, minH 120 gives the short
        // layout with no action chips, while 0 or 180 gives two chips.
        int minH = opts == null ? 0 : opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        return wide(context, in, minH == 0 || minH >= 160);
    }

    static RemoteViews largeResponsive(Context context, In in) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Map<SizeF, RemoteViews> sizes = new HashMap<>();
            sizes.put(new SizeF(80, 80), small(context, in));
            sizes.put(new SizeF(170, 100), wide(context, in, false));
            sizes.put(new SizeF(170, 160), wide(context, in, true));
            sizes.put(new SizeF(170, 220), large(context, in));
            return new RemoteViews(sizes);
        }
        // Older platforms have no size map, so a large widget always gets the full layout.
        return large(context, in);
    }

    // ---------------------------------------------------------------------------------------
    // Shared stage + urgency
    // ---------------------------------------------------------------------------------------

    /**
     * Paint the shared portrait stage: time-of-day scene with deco hearts/stars, then either the
     * frame animation, the static portrait (or egg) fallback, the mood emoji and the egg ring.
     */
    static void stage(Context context, RemoteViews v, In in) {
        JSONObject baby = in.baby;
        // The whole widget opens the app; the action chips set their own links later in actionRow.
        v.setOnClickPendingIntent(R.id.w_root, open(context, null));
        String name = baby == null ? context.getString(R.string.w_empty_title) : baby.optString("name", "BeldaDex");
        v.setTextViewText(R.id.w_name, name);

        // backdrop scene plus three deco items (hearts by day, stars otherwise)
        v.setImageViewResource(R.id.w_scene, sceneRes(in.tod));
        String deco = in.tod == 0 ? "widget_deco_heart" : "widget_deco_star";
        for (int d = 0; d < 3; d++) {
            // Builds the ids w_d0 to w_d2 and the drawables deco0 to deco2 by name, so the layouts
            // and drawable names must keep that numbering.
            v.setImageViewResource(context.getResources().getIdentifier("w_d" + d, "id", context.getPackageName()),
                    context.getResources().getIdentifier(deco + d, "drawable", context.getPackageName()));
        }

        if (baby != null && in.frames != null) {
            v.setViewVisibility(R.id.w_anim, View.VISIBLE);
            v.setViewVisibility(R.id.w_portrait, View.GONE);
            // With three frames the eight slots get frames 0,1,2,0,1,2,0,1.
            for (int f = 0; f < FRAME_SLOTS; f++) { // frames repeat to fill every slot
                v.setImageViewBitmap(context.getResources().getIdentifier("w_f" + f, "id", context.getPackageName()),
                        in.frames[f % in.frames.length]);
            }
            v.setContentDescription(R.id.w_stage, context.getString(R.string.w_cd_portrait, name));
        } else {
            v.setViewVisibility(R.id.w_anim, View.GONE);
            v.setViewVisibility(R.id.w_portrait, View.VISIBLE);
            // An egg drawable is shown when there is no pet or no portrait.
            if (in.pic != null && baby != null) {
                v.setImageViewBitmap(R.id.w_portrait, in.pic);
            } else {
                v.setImageViewResource(R.id.w_portrait, R.drawable.widget_egg);
            }
            v.setContentDescription(R.id.w_portrait, context.getString(R.string.w_cd_portrait, name));
        }
        v.setTextViewText(R.id.w_mood, baby == null ? "🥚" : baby.optString("moodEmoji", "🙂"));
        boolean isEgg = baby != null && "egg".equals(baby.optString("stage"));
        v.setViewVisibility(R.id.w_ring, isEgg ? View.VISIBLE : View.GONE);
        // The ring shows the hatch value on a 0 to 100 scale; a missing hatch key reads as 0.
        if (isEgg) v.setProgressBar(R.id.w_ring, 100, baby.optInt("hatch"), false);
    }

    /** The urgency rule shared by all sizes: the lowest need, only under 30 and never while
     *  sleeping or inside an egg. Null == everything is fine. */
    static String urgentNeed(JSONObject baby) {
        // A sleeping pet or an egg never counts as urgent, even if a need is very low.
        if (baby == null || "egg".equals(baby.optString("stage")) || baby.optBoolean("asleep")) return null;
        JSONObject needs = baby.optJSONObject("needs");
        if (needs == null) return null;
        String key = WidgetStore.lowest(needs);
        // Only the single lowest need is checked. For example, a lowest need of 29 returns its
        // key, but 30 returns null.
        return needs.optInt(key) < 30 ? key : null;
    }

    /** Urgent glow + the alternating status line (urgent need ⇄ normal status). */
    static void urgency(Context context, RemoteViews v, JSONObject baby, boolean flip) {
        String urgent = urgentNeed(baby);
        v.setViewVisibility(R.id.w_glow, urgent == null ? View.GONE : View.VISIBLE);
        // The small layout passes false and gets only the glow; it has no alternating status line.
        if (!flip) return;
        if (urgent != null) {
            // needs cannot be null here, because urgentNeed returns a key only after it has read a
            // non-null needs object.
            int val = baby.optJSONObject("needs").optInt(urgent);
            v.setTextViewText(R.id.w_status_a,
                    ICON.get(urgent) + " " + baby.optString("name") + " " + context.getString(R.string.w_needs_you) + " " + val + "%");
            v.setTextViewText(R.id.w_status_b, baby.optString("status"));
            // The flip view alternates the urgent line and the normal status; the plain status
            // view is hidden so that only one of them shows.
            v.setViewVisibility(R.id.w_status_flip, View.VISIBLE);
            v.setViewVisibility(R.id.w_status, View.GONE);
        } else {
            v.setViewVisibility(R.id.w_status_flip, View.GONE);
            v.setViewVisibility(R.id.w_status, View.VISIBLE);
        }
    }

    static String needLabel(Context context, String key) {
        switch (key) {
            case "hunger": return context.getString(R.string.w_hunger);
            case "thirst": return context.getString(R.string.w_thirst);
            case "energy": return context.getString(R.string.w_energy);
            case "love": return context.getString(R.string.w_love);
            case "clean": return context.getString(R.string.w_clean);
            // Any key not listed, health included, gets the health label.
            default: return context.getString(R.string.w_health);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Small — name + one status chip
    // ---------------------------------------------------------------------------------------
    static RemoteViews small(Context context, In in) {
        JSONObject baby = in.baby;
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_small);
        stage(context, v, in);
        // The no-baby empty state still runs through here; urgentNeed returns null, so the glow is
        // hidden.
        urgency(context, v, baby, false);
        String chip;
        boolean urgent = false;
        String desc;
        if (baby == null) {
            chip = context.getString(R.string.w_empty_body);
            desc = chip;
        } else if ("egg".equals(baby.optString("stage"))) {
            chip = "🥚 " + baby.optInt("hatch") + "%";
            desc = baby.optString("status");
        } else {
            JSONObject needs = baby.optJSONObject("needs");
            // The shared rule: a sleeping pet or a missing needs object gets no urgent chip, as
            // it gets no glow.
            String key = urgentNeed(baby);
            urgent = key != null;
            int val = urgent ? needs.optInt(key) : 0;
            // For example, lowest need thirst at 12 gives the chip text made of the thirst icon
            // and 12%, on the urgent background; 30 or more gives the all-good text.
            chip = urgent ? ICON.get(key) + " " + val + "%" : context.getString(R.string.w_all_good);
            desc = baby.optString("name") + ", " + baby.optString("status")
                    + (urgent ? ", " + needLabel(context, key) + " " + val + "%" : "");
        }
        v.setTextViewText(R.id.w_chip, chip);
        v.setInt(R.id.w_chip, "setBackgroundResource", urgent ? R.drawable.widget_chip_urgent : R.drawable.widget_chip);
        v.setContentDescription(R.id.w_root, desc + ". " + context.getString(R.string.w_cd_open));
        return v;
    }

    // ---------------------------------------------------------------------------------------
    // Wide and large — need bars + action chips
    // ---------------------------------------------------------------------------------------
    static RemoteViews wide(Context context, In in, boolean tall) {
        // A tall wide widget shows two action chips; a short one shows none.
        return full(context, in, R.layout.widget_wide, BARS4, tall ? 2 : 0);
    }

    static RemoteViews large(Context context, In in) {
        // The large layout shows all six bars and three chips, and three is the most that actions
        // can return.
        return full(context, in, R.layout.widget_large, BARS6, 3);
    }

    static RemoteViews full(Context context, In in, int layout, String[] bars, int actionCount) {
        JSONObject baby = in.baby;
        RemoteViews v = new RemoteViews(context.getPackageName(), layout);
        stage(context, v, in);

        // The empty state hides every pet-specific row, the glow included, and returns before
        // urgency runs, so glow visibility is set here directly.
        if (baby == null) {
            v.setTextViewText(R.id.w_sub, "");
            v.setViewVisibility(R.id.w_sub, View.GONE);
            v.setTextViewText(R.id.w_status, context.getString(R.string.w_empty_body));
            v.setViewVisibility(R.id.w_coins, View.GONE);
            v.setViewVisibility(R.id.w_bars, View.GONE);
            v.setViewVisibility(R.id.w_eggrow, View.GONE);
            v.setViewVisibility(R.id.w_acts, View.GONE);
            v.setViewVisibility(R.id.w_glow, View.GONE);
            v.setContentDescription(R.id.w_root, context.getString(R.string.w_empty_body));
            return v;
        }
        boolean isEgg = "egg".equals(baby.optString("stage"));
        // Eggs have no age suffix. For example, with a stageLabel of Toddler and an age of 3d, the
        // sub line reads "Toddler · 3d".
        String age = isEgg ? "" : " · " + baby.optString("age");
        String sub = baby.optString("stageLabel") + age;
        v.setTextViewText(R.id.w_sub, sub);
        v.setTextViewText(R.id.w_status, baby.optString("status"));
        urgency(context, v, baby, true);

        v.setViewVisibility(R.id.w_coins, View.VISIBLE);
        v.setTextViewText(R.id.w_coins, "🪙 " + baby.optInt("coins"));

        actionRow(context, v, baby, actionCount);

        // egg progress or need bars, collected into the spoken description as well
        StringBuilder desc = new StringBuilder(baby.optString("name")).append(", ").append(sub).append(", ").append(baby.optString("status"));
        if (isEgg) {
            v.setViewVisibility(R.id.w_bars, View.GONE);
            v.setViewVisibility(R.id.w_eggrow, View.VISIBLE);
            v.setProgressBar(R.id.w_bar_egg, 100, baby.optInt("hatch"), false);
            v.setTextViewText(R.id.w_hatchpct, baby.optInt("hatch") + "%");
            // hatchAt is a wall-clock time, so the time left is worked out against
            // currentTimeMillis first.
            long left = baby.optLong("hatchAt") - System.currentTimeMillis();
            if (baby.optLong("hatchAt") > 0 && left > 0) {
                v.setChronometerCountDown(R.id.w_countdown, true);
                // The chronometer counts on the elapsedRealtime clock, so the remaining time is
                // added to it. For example, 90000 ms left makes the countdown reach zero 90
                // seconds from now.
                v.setChronometer(R.id.w_countdown, SystemClock.elapsedRealtime() + left, null, true);
            } else {
                // When hatchAt is missing or past, the chronometer stops and the status becomes
                // the hatch-soon text, which replaces the status set earlier.
                v.setChronometer(R.id.w_countdown, SystemClock.elapsedRealtime(), "", false);
                v.setTextViewText(R.id.w_status, context.getString(R.string.w_hatch_soon));
            }
            desc.append(", ").append(baby.optInt("hatch")).append("%");
        } else {
            v.setViewVisibility(R.id.w_bars, View.VISIBLE);
            v.setViewVisibility(R.id.w_eggrow, View.GONE);
            JSONObject needs = baby.optJSONObject("needs");
            String urgent = urgentNeed(baby);
            for (String key : bars) {
                // A missing needs object draws every bar at 0 instead of leaving old values
                // showing.
                int val = needs == null ? 0 : needs.optInt(key);
                int bar = context.getResources().getIdentifier("w_bar_" + key, "id", context.getPackageName());
                int tv = context.getResources().getIdentifier("w_val_" + key, "id", context.getPackageName());
                v.setProgressBar(bar, 100, val, false);
                v.setTextViewText(tv, String.valueOf(val));
                // text colour: accent for < 30 or the most urgent need, normal text otherwise
                boolean accent = key.equals(urgent) || val < 30;
                v.setTextColor(tv, context.getColor(accent ? R.color.w_accent : R.color.w_text));
                v.setContentDescription(bar, needLabel(context, key) + " " + val + "%");
                desc.append(", ").append(needLabel(context, key)).append(" ").append(val).append("%");
            }
        }
        v.setContentDescription(R.id.w_root, desc.append(". ").append(context.getString(R.string.w_cd_open)).toString());
        return v;
    }

    /** Up to N one-tap action chips in priority order (needs below 70, lowest first), then the
     *  feed/love/clean fallbacks; sleep only when awake; no duplicates. Each chip carries its own
     *  action link. No baby or egg → hidden. */
    static void actionRow(Context context, RemoteViews v, JSONObject baby, int count) {
        // A count of 0 (a short wide widget), no pet, or an egg hides the whole chip row.
        boolean hide = count <= 0 || baby == null || "egg".equals(baby.optString("stage"));
        if (hide) {
            v.setViewVisibility(R.id.w_acts, View.GONE);
            return;
        }
        v.setViewVisibility(R.id.w_acts, View.VISIBLE);
        List<String> order = actions(baby, count);
        for (int i = 0; i < count; i++) {
            // The chip ids w_act1 to w_act3 are looked up by name, 1-based.
            int chip = context.getResources().getIdentifier("w_act" + (i + 1), "id", context.getPackageName());
            // Labels come in the order from actions, so chip 1 is the most pressing action.
            String label = context.getString(actLabel(order.get(i)));
            v.setTextViewText(chip, label);
            v.setOnClickPendingIntent(chip, open(context, order.get(i)));
            v.setContentDescription(chip, context.getString(R.string.w_cd_act, label));
        }
    }

    static List<String> actions(JSONObject baby, int count) {
        List<String> picks = new ArrayList<>();
        JSONObject needs = baby == null ? null : baby.optJSONObject("needs");
        boolean asleep = baby != null && baby.optBoolean("asleep");
        if (needs != null) {
            List<String> keys = new ArrayList<>();
            String[] all = {"hunger", "thirst", "love", "clean", "energy"};
            for (String k : all) keys.add(k);
            // Sorts from lowest to highest value; a missing need counts as 100, so it sorts last
            // and is never picked.
            Collections.sort(keys, (a, b) -> Integer.compare(needs.optInt(a, 100), needs.optInt(b, 100)));
            for (String key : keys) {
                String act = key.equals("hunger") || key.equals("thirst") ? "feed"
                        : key.equals("love") ? "love" : key.equals("clean") ? "clean" : (asleep ? null : "sleep");
                // Only needs under 70 add an action, and a repeat such as a second feed is
                // skipped.
                if (act != null && needs.optInt(key, 100) < 70 && !picks.contains(act)) picks.add(act);
            }
        }
        String[] fallbacks = {"feed", "love", "clean"};
        // Feed, love and clean are always added if missing, so the list holds at least three
        // entries and subList works for a count up to 3. In the example above, clean is added and
        // then cut off when count is 3.
        for (String fb : fallbacks) if (!picks.contains(fb)) picks.add(fb);
        return picks.subList(0, count);
    }

    static int actLabel(String act) {
        switch (act) {
            case "feed": return R.string.w_act_feed;
            case "love": return R.string.w_act_love;
            case "clean": return R.string.w_act_clean;
            // Any other action, sleep included, gets the sleep label.
            default: return R.string.w_act_sleep;
        }
    }
}
