/*
 * Tests the home-screen widget through Robolectric's AppWidgetManager shadow. Each test begins
 * with one countdown named Tea. A widget is either created by the shadow and bound in
 * WidgetSetupActivity, or pinned from TimerActivity. The test then reads the widget's views back
 * through the shadow to check its title and controls. settle after each step lets the provider's
 * rendering finish before views are read.
 */
package com.lornetro.timer;

import static com.lornetro.timer.TestSupport.click;
import static com.lornetro.timer.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Placing, pinning, showing and controlling home-screen widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application app;
    private TimerStore store;
    /**
     * Creates widgets and hands back the views last sent to each one.
     */
    private ShadowAppWidgetManager widgets;

    @Before public void start() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        store = TestSupport.store();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        TimerItem plan = new TimerItem(); plan.name = "Tea";
        store.create(plan, null); settle();
    }

    /**
     * Text of the widget's title view as last rendered.
     */
    private String title(int widget) {
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_title)).getText().toString();
    }

    @Test public void configuredWidgetShowsTheChosenTimerAndItsStartButtonStartsIt() {
        int widget = widgets.createWidget(TimerWidgetProvider.class, R.layout.timer_widget);
        Activity setup = Robolectric.buildActivity(WidgetSetupActivity.class,
            new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
        settle();
        // The setup lists each timer by name and kind; choosing Tea finishes the activity with
        // RESULT_OK and the widget id.
        click(setup.getWindow().getDecorView(), "Tea · Countdown");
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(widget, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        settle();
        assertEquals("Tea", title(widget));
        // The toggle on the rendered widget starts the timer in the store, and its label then
        // turns to Pause.
        widgets.getViewFor(widget).findViewById(R.id.widget_toggle).performClick();
        settle();
        assertEquals("running", store.items().get(0).state);
        assertEquals("Pause", ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_toggle)).getText().toString());
    }

    @Test public void pinnedWidgetIsBoundThroughThePinReceiver() {
        widgets.setRequestPinAppWidgetSupported(true);
        Activity full = Robolectric.buildActivity(TimerActivity.class, new Intent(app, TimerActivity.class)
            .putExtra("timer_id", store.items().get(0).id)).setup().get();
        settle();
        TestSupport.find(full.getWindow().getDecorView(), "Pin widget").performClick();
        // Pinning adds exactly one widget for this provider.
        int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, TimerWidgetProvider.class));
        assertEquals(1, ids.length);
        // The launcher knows the provider of the widget it placed; Robolectric's pin leaves that out.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, TimerWidgetProvider.class);
        widgets.putWidgetInfo(ids[0], info);
        settle();
        // bindings maps the widget id, as text, to the id of the timer it shows.
        assertEquals(store.items().get(0).id,
            TimerWidgetProvider.bindings(app).getString(Integer.toString(ids[0]), null));
    }

    @Test public void unboundWidgetShowsTheChooser() {
        int widget = widgets.createWidget(TimerWidgetProvider.class, R.layout.timer_widget);
        settle();
        // Without a binding, the title asks for a timer and the controls are hidden.
        assertEquals("Choose a Lornetro timer", title(widget));
        assertEquals(View.GONE, widgets.getViewFor(widget).findViewById(R.id.widget_controls).getVisibility());
    }
}
