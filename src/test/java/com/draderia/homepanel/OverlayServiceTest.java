/*
 * Exercises OverlayService through its windows in Robolectric's WindowManager. The bubble is
 * always window 0, and an open panel is window 1. Each test seeds a local HomeAssistant server
 * with entity states and starts the service from the intent queued by MainActivity's save button.
 * It then checks the outcome through window counts, Switch states, toasts, started activities and
 * server state. Background HTTP results reach the UI only when the main looper runs, so checks on
 * them go through waitUntil or idleFor.
 */
package com.draderia.homepanel;

import static com.draderia.homepanel.TestSupport.text;
import static com.draderia.homepanel.TestSupport.views;
import static com.draderia.homepanel.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.HomeAssistant;

/** The bubble's jobs, against the Home Assistant stand-in, started as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * idleFor on this shadow advances the main looper's clock, which runs delayed work such as
     * polls, long-press detection and the idle timeout.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private HttpServer ha;
    private String base;
    private ServiceController<OverlayService> service;
    private MainActivity settings;

    @Before public void setUp() throws Exception {
        // Seeds three entities that all start "on" or "open", so Switches should load as checked.
        ha = HomeAssistant.start("0", "tok", "light.a=on", "switch.fan=on", "cover.door=open");
        base = "http://127.0.0.1:" + ha.getAddress().getPort();
        // With overlay permission granted, the save button starts the service instead of opening
        // the permission screen.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After public void tearDown() {
        // Null when a test has already destroyed the service itself; otherwise destroying it here
        // removes its windows before the next test.
        if (service != null) service.destroy();
        ha.stop(0);
    }

    /** Saves the settings and starts the bubble from the settings page, as a user does. */
    private View startBubble(String entities, String token) {
        Prefs.save(app, base, token, entities, false);
        // Created but not shown, so that the page's own window is not among the overlay windows.
        settings = Robolectric.buildActivity(MainActivity.class).create().get();
        text(settings.getWindow().getDecorView(), "保存并启动悬浮球").performClick();
        // Builds the service from the exact intent the button queued, runs onCreate, then
        // onStartCommand with startId 1.
        service = Robolectric.buildService(OverlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The first view added to the WindowManager is taken as the bubble.
        return windows().get(0);
    }

    private List<View> windows() {
        // Robolectric's WindowManager shadow lists every view added and not yet removed, in order.
        ShadowWindowManagerImpl wm = Shadow.extract(service.get().getSystemService(Application.WINDOW_SERVICE));
        return wm.getViews();
    }

    private static void touch(View v, int action, float x, float y) {
        // Both event times are 0, so no press duration is carried by the events; long presses in
        // these tests come from advancing the looper between down and up.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View v) {
        // Down and up at the same point with no move, which the service treats as a tap.
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 10, 10);
    }

    private String state(String id) {
        // Wraps checked exceptions so the call fits inside a BooleanSupplier lambda for waitUntil.
        try { return HaClient.fetchState(base, "tok", id, false); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void tapOpensPanelWithARowPerLightAndClosesIt() throws Exception {
        View bubble = startBubble("light.a=客厅灯\nswitch.fan=风扇", "tok");
        tap(bubble);
        // A tap adds the panel as a second window, and the next tap removes it.
        assertEquals(2, windows().size());
        View panel = windows().get(1);
        // text throws if a label is absent, so these two calls are the assertions.
        text(panel, "客厅灯"); text(panel, "风扇");
        assertEquals(2, views(panel, Switch.class).size());
        tap(bubble);
        assertEquals(1, windows().size());
        tap(bubble);
        text(windows().get(1), "✕").performClick();
        assertEquals(1, windows().size());

        // Entities are cleared while the bubble runs; the next panel shows the empty-list hint and
        // no Switch, so the panel reads Prefs each time it opens.
        Prefs.save(app, base, "tok", "", false);
        tap(bubble);
        text(windows().get(1), "还没有配置灯，长按上方“灯光”去设置");
        assertEquals(0, views(windows().get(1), Switch.class).size());
    }

    @Test public void switchCallsItsDomainAndFailureToasts() throws Exception {
        View bubble = startBubble("light.a=客厅灯\nswitch.fan=风扇", "tok");
        tap(bubble);
        List<Switch> sw = views(windows().get(1), Switch.class);
        // Initial states arrive from background calls; both Switches turn on once their "on"
        // replies are handled.
        waitUntil(() -> sw.get(0).isChecked() && sw.get(1).isChecked());
        sw.get(1).setChecked(false);
        waitUntil(() -> "off".equals(state("switch.fan")));

        // The wrong token is saved before the next toggle. The failing call's message "HTTP 401"
        // from HaClient shows in the toast, and the server state stays "on".
        Prefs.save(app, base, "wrong", "light.a=客厅灯\nswitch.fan=风扇", false);
        sw.get(0).setChecked(false);
        waitUntil(() -> "控制失败：HTTP 401".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("on", state("light.a"));
    }

    @Test public void allOffTurnsEveryLightOff() throws Exception {
        View bubble = startBubble("light.a\nswitch.fan", "tok");
        tap(bubble);
        List<Switch> sw = views(windows().get(1), Switch.class);
        waitUntil(() -> sw.get(0).isChecked() && sw.get(1).isChecked());
        text(windows().get(1), "全部关闭").performClick();
        waitUntil(() -> "off".equals(state("light.a")) && "off".equals(state("switch.fan")));
        // After "all off", the Switches are also unchecked, not just the server states.
        assertFalse(sw.get(0).isChecked() || sw.get(1).isChecked());
    }

    @Test public void panelFollowsStatesAtOpenAndEachPoll() throws Exception {
        View bubble = startBubble("light.a\ncover.door\nlight.gone", "tok");
        tap(bubble);
        List<Switch> sw = views(windows().get(1), Switch.class);
        // cover.door's "open" counts as checked. light.gone is unknown to the server, which
        // answers 404, and its Switch ends unchecked and dimmed below half alpha.
        waitUntil(() -> sw.get(0).isChecked() && sw.get(1).isChecked() && sw.get(2).getAlpha() < 0.5f);
        assertFalse(sw.get(2).isChecked());
        assertEquals(1f, sw.get(0).getAlpha(), 0f);

        HaClient.callService(base, "tok", "light", "turn_off", "light.a", false);
        // The state is changed behind the panel's back; advancing the clock lets a poll pick up
        // "off", and later "on" after 3 more seconds.
        main.idleFor(Duration.ofMillis(800));
        waitUntil(() -> !sw.get(0).isChecked());
        HaClient.callService(base, "tok", "light", "turn_on", "light.a", false);
        main.idleFor(Duration.ofSeconds(3));
        waitUntil(() -> sw.get(0).isChecked());
    }

    @Test public void dragMovesAndKeepsOnScreenLongPressOpensSettings() throws Exception {
        View bubble = startBubble("light.a", "tok");
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int x0 = lp.x, y0 = lp.y;
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, MotionEvent.ACTION_MOVE, 60, 40);
        // A drag moves the window by the pointer delta: from (10,10) to (60,40) gives +50 in x and
        // +30 in y.
        assertEquals(x0 + 50, lp.x);
        assertEquals(y0 + 30, lp.y);
        touch(bubble, MotionEvent.ACTION_MOVE, 5000, 5000);
        touch(bubble, MotionEvent.ACTION_UP, 5000, 5000);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // A move far past the edge clamps the window so its right and bottom edges meet the
        // display's.
        assertEquals(dm.widthPixels - lp.width, lp.x);
        assertEquals(dm.heightPixels - lp.height, lp.y);
        assertEquals(1, windows().size());
        // Idling after a drag must not start the settings page, so a drag never turns into a long
        // press.
        main.idleFor(Duration.ofSeconds(1));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        // Holding 700 ms without moving counts as a long press: settings open and no panel is
        // added.
        main.idleFor(Duration.ofMillis(700));
        touch(bubble, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, windows().size());

        tap(bubble);
        // A long press on the panel's title label also opens the settings page.
        assertTrue(text(windows().get(1), "灯光").performLongClick());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void panelHidesAfter20sWithoutATouch() throws Exception {
        View bubble = startBubble("light.a", "tok");
        tap(bubble);
        // 15 s, then a touch on the panel, then 15 s more: 30 s since opening but only 15 s since
        // the touch, so the panel stays. Six more seconds make 21 s without a touch, past 20 s,
        // and it closes.
        main.idleFor(Duration.ofSeconds(15));
        touch(windows().get(1), MotionEvent.ACTION_DOWN, 10, 10);
        main.idleFor(Duration.ofSeconds(15));
        assertEquals(2, windows().size());
        main.idleFor(Duration.ofSeconds(6));
        assertEquals(1, windows().size());
    }

    @Test public void runsInForegroundAndStopRemovesBubbleAndPanel() throws Exception {
        tap(startBubble("light.a", "tok"));
        // The service must run in the foreground with a notification whose channel was really
        // created.
        String channel = shadowOf(service.get()).getLastForegroundNotification().getChannelId();
        assertTrue(channel != null && app.getSystemService(NotificationManager.class).getNotificationChannel(channel) != null);
        assertEquals(2, windows().size());
        text(settings.getWindow().getDecorView(), "停止悬浮球").performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        // The stop intent comes from the settings page's button and is delivered as startId 2.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();   // what Android does to a service that stopped itself
        service = null;
        // Read through the application's WindowManager because the service reference was cleared
        // above; no bubble or panel may remain.
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews().size());
    }
}
