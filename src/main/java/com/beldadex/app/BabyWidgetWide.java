/*
 * Answers system broadcasts for the wide home-screen widget by redrawing through
 * WidgetRender.updateAll, which gets no ids and so covers every placed widget, and by keeping
 * WidgetWorker scheduled.
 */
package com.beldadex.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * <p>Geniş widget sağlayıcısı. İçeriği WidgetRender üretir, yenilemeyi
 * WidgetWorker planlar.</p>
 */
public class BabyWidgetWide extends AppWidgetProvider {
    @Override public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) {
        WidgetRender.updateAll(ctx);
        WidgetWorker.schedule(ctx);
    }
    @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager m, int id, Bundle o) {
        WidgetRender.updateAll(ctx);
    }
    @Override public void onEnabled(Context ctx) { WidgetWorker.schedule(ctx); }
    @Override public void onDisabled(Context ctx) {
        // Cancellation waits until WidgetRender.any returns false, since the small and large
        // providers rely on the same worker.
        if (!WidgetRender.any(ctx)) WidgetWorker.cancel(ctx);
    }
}
