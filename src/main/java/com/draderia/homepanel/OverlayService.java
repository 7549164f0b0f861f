/*
 * Runs a foreground service that keeps a draggable round button floating over other apps and, on a
 * short tap, adds a panel listing the configured lights with one switch each. Flipping a switch
 * sends a turn-on or turn-off call through HaClient on a background pool. While the panel is open,
 * a poll re-reads every light's state and applies it back on the main thread. The lights and
 * switches lists stay index-aligned through rebuildRows, and the updating flag keeps programmatic
 * switch changes from sending calls. The panel hides after 20 seconds without input, and a long
 * press opens MainActivity.
 */
package com.draderia.homepanel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Floating bubble + light panel shown above other apps. */
public class OverlayService extends Service {

    /**
     * Intent action that makes onStartCommand stop the service instead of showing the bubble.
     */
    public static final String ACTION_STOP = "com.draderia.homepanel.action.STOP";
    private static final int NOTIF_ID = 1001;

    private WindowManager wm;

    // bubble
    private TextView bubble;
    /**
     * Dragging and clampBubble change x and y here, and buildPanel reads them to place the panel
     * beside the bubble.
     */
    private WindowManager.LayoutParams bubbleLp;

    // panel
    private boolean panelAdded = false;
    private LinearLayout panel;
    /**
     * Built once in buildPanel, so the panel's position comes from where the bubble was on the
     * first open and does not follow later drags.
     */
    private WindowManager.LayoutParams panelLp;
    private ScrollView scroll;
    private LinearLayout rows;
    /**
     * Index i in lights matches index i in switches; rebuildRows fills both in the same loop, and
     * applyStates relies on that pairing.
     */
    private final List<LightEntry> lights = new ArrayList<>();
    private final List<Switch> switches = new ArrayList<>();
    /**
     * True only while code sets switches itself, so the change listener skips sending a service
     * call.
     */
    private boolean updating = false;

    /**
     * panelAdded tracks whether the view is attached to the window manager, while panelOpen gates
     * the poll and auto-hide runnables.
     */
    private boolean panelOpen = false;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newCachedThreadPool();

    // Drag / tap
    private float downRawX, downRawY;
    private int downLpX, downLpY;
    private boolean moved;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        startForegroundCompat();
    }

    /**
     * A start with ACTION_STOP ends the service; any other start adds the bubble only if it does
     * not exist yet, so repeated starts never stack bubbles.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (bubble == null) {
            buildBubble();
            try {
                // If the window manager refuses the view, the service shows the error and stops
                // instead of running with nothing on screen.
                wm.addView(bubble, bubbleLp);
            } catch (Exception e) {
                toast("悬浮球添加失败：" + e.getMessage());
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Pending poll, auto-hide and long-press runnables are dropped first so none of them touch
        // views after those views are removed.
        ui.removeCallbacksAndMessages(null);
        if (panelAdded && panel != null) {
            try { wm.removeView(panel); } catch (Exception ignored) {}
            panelAdded = false;
        }
        if (bubble != null) {
            try { wm.removeView(bubble); } catch (Exception ignored) {}
            bubble = null;
        }
        // Interrupts any in-flight state fetch or service call; their results are never posted.
        io.shutdownNow();
        super.onDestroy();
    }

    // ---------- Bubble ----------

    private void buildBubble() {
        bubble = new TextView(this);
        bubble.setText("灯");
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(15f);
        bubble.setGravity(Gravity.CENTER);
        bubble.setTypeface(null, android.graphics.Typeface.BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xCC1F6FB2);            // 半透明蓝，内容仍可透出
        bg.setStroke(dp(2), 0x77FFFFFF);
        bubble.setBackground(bg);
        bubble.setAlpha(0.92f);

        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so key input keeps going to the app underneath; no-limits lets the bubble
        // be dragged partly past the screen edge until clampBubble pulls it back.
        bubbleLp = new WindowManager.LayoutParams(
                dp(56), dp(56),
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        bubbleLp.gravity = Gravity.TOP | Gravity.START;
        bubbleLp.x = dp(16);
        bubbleLp.y = dp(260);

        bubble.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    longPressed = false;
                    downRawX = e.getRawX(); downRawY = e.getRawY();
                    // Drag offsets are measured from this touch point and window position, not
                    // added up event by event.
                    downLpX = bubbleLp.x; downLpY = bubbleLp.y;
                    animateBubble(1.0f);
                    ui.removeCallbacks(longPress);
                    // Fires after 650 ms unless a move past the threshold or the finger lifting
                    // cancels it first.
                    ui.postDelayed(longPress, 650);   // 长按球 = 直接进设置页
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (e.getRawX() - downRawX);
                    int dy = (int) (e.getRawY() - downRawY);
                    // Small jitter is ignored: at density 3, dp(6) is 18 px, so the bubble only
                    // starts following the finger after more than 18 px of travel on either axis.
                    if (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)) {
                        moved = true; ui.removeCallbacks(longPress); // 移动中取消长按
                    }
                    if (moved) {
                        bubbleLp.x = downLpX + dx;
                        bubbleLp.y = downLpY + dy;
                        try { wm.updateViewLayout(bubble, bubbleLp); } catch (Exception ignored) {}
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    animateBubble(0.92f);
                    ui.removeCallbacks(longPress);
                    // A touch that neither moved nor triggered the long press counts as a tap; a
                    // long press that fired already opened settings, so lifting does nothing more.
                    if (!moved && !longPressed) {           // 短按 = 打开/收起面板
                        if (panelOpen) hidePanel(); else showPanel();
                    } else if (moved) {
                        clampBubble();
                    }
                    return true;
            }
            return false;
        });
    }

    /**
     * Reset on each ACTION_DOWN and set by longPress, so the following ACTION_UP knows not to
     * toggle the panel.
     */
    private boolean longPressed;
    // 长按球：直接打开设置页
    private final Runnable longPress = () -> {
        // Checks moved again in case a drag started in the same frame the runnable ran.
        if (!moved && bubble != null) {
            longPressed = true;
            openSettings();
        }
    };

    private void animateBubble(float target) {
        if (bubble == null) return;
        bubble.animate().alpha(target).setDuration(120).start();
    }

    private void clampBubble() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Keeps the whole bubble on screen: on a 1080 px wide display with a 168 px bubble, x is
        // limited to 0..912.
        int max_x = dm.widthPixels - bubbleLp.width;
        int max_y = dm.heightPixels - bubbleLp.height;
        bubbleLp.x = Math.max(0, Math.min(bubbleLp.x, max_x));
        bubbleLp.y = Math.max(0, Math.min(bubbleLp.y, max_y));
        try { wm.updateViewLayout(bubble, bubbleLp); } catch (Exception ignored) {}
    }

    private void openSettings() {
        Intent i = new Intent(this, MainActivity.class);
        // Needed because an activity is started from a service context, which has no task of its
        // own.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    // ---------- Panel ----------

    private void buildPanel() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dp(300);
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable pbg = new GradientDrawable();
        pbg.setColor(0xF7FFFFFF);
        pbg.setCornerRadius(dp(16));
        pbg.setStroke(dp(1), 0x33000000);
        panel.setBackground(pbg);
        panel.setPadding(dp(14), dp(12), dp(14), dp(10));

        // header
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("灯光"); title.setTextSize(17);
        title.setTextColor(0xFF111111); title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setOnLongClickListener(v -> { openSettings(); return true; }); // 长按标题直接进设置页
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(this);
        close.setText("✕"); close.setTextSize(18); close.setTextColor(0xFF888888);
        close.setPadding(dp(12), dp(2), dp(4), dp(6));
        close.setOnClickListener(v -> hidePanel());
        header.addView(close);
        panel.addView(header);

        // list
        scroll = new ScrollView(this);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(210)));

        // footer
        LinearLayout footer = new LinearLayout(this);
        footer.setGravity(Gravity.END);
        Button all = new Button(this);
        all.setText("全部关闭"); all.setTextSize(13); all.setAllCaps(false);
        all.setOnClickListener(v -> allOff());
        footer.addView(all);
        panel.addView(footer);

        // 任何操作都重置 20 秒无操作隐藏定时器
        panel.setOnTouchListener((v, ev) -> { resetAutoHide(); return false; });

        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        panelLp = new WindowManager.LayoutParams(
                w, ViewGroup.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        panelLp.gravity = Gravity.TOP | Gravity.START;

        // place near the bubble
        int px = bubbleLp.x + dp(60);
        if (px + w > dm.widthPixels) px = bubbleLp.x - w - dp(12);
        px = Math.max(0, px);
        int py = Math.max(0, bubbleLp.y - dp(20));
        // 330 dp serves as the panel's expected height here; when that would run past the bottom,
        // the panel is raised to end 8 dp above the screen edge.
        if (py + dp(330) > dm.heightPixels) py = Math.max(0, dm.heightPixels - dp(330) - dp(8));
        panelLp.x = px; panelLp.y = py;
    }

    private void showPanel() {
        // Views are built once and reused; only the rows change between opens.
        if (panel == null) buildPanel();
        // Reloading on every open makes list edits saved in settings show up the next time the
        // panel appears.
        loadLights();
        rebuildRows();
        if (!panelAdded) {
            try {
                wm.addView(panel, panelLp);
                panelAdded = true;
            } catch (Exception e) {
                toast("面板打开失败：" + e.getMessage());
                return;
            }
        }
        panelOpen = true;
        refreshStates();
        // 轮询保持实时；20 秒无操作后自动收起（resetAutoHide 会持续续期）
        ui.removeCallbacks(poll);
        ui.postDelayed(poll, 800);
        resetAutoHide();
    }

    private void hidePanel() {
        panelOpen = false;
        ui.removeCallbacks(poll);
        ui.removeCallbacks(autoHide);
        if (panelAdded && panel != null) {
            try { wm.removeView(panel); } catch (Exception ignored) {}
            panelAdded = false;
        }
    }

    private static final long AUTO_HIDE_MS = 20_000;
    /**
     * Runs hidePanel only if the panel is still open when the timer expires.
     */
    private final Runnable autoHide = () -> { if (panelOpen) hidePanel(); };

    /** 重新开始计时：有任何操作就续期 20 秒后隐藏。 */
    private void resetAutoHide() {
        ui.removeCallbacks(autoHide);
        ui.postDelayed(autoHide, AUTO_HIDE_MS);
    }

    private void loadLights() {
        lights.clear();
        for (LightEntry le : LightEntry.parse(Prefs.getEntities(this))) lights.add(le);
    }

    private void rebuildRows() {
        rows.removeAllViews();
        switches.clear();
        for (final LightEntry le : lights) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, dp(6));
            TextView name = new TextView(this);
            name.setText(le.name); name.setTextSize(15);
            name.setTextColor(0xFF222222);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Switch sw = new Switch(this);
            // A user toggle sends the call and renews the hide timer; the switch is not reverted
            // if the call fails.
            sw.setOnCheckedChangeListener((b, on) -> {
                if (updating) return;
                setLight(le.entityId, on);
                resetAutoHide();
            });
            row.addView(sw);
            rows.addView(row);
            switches.add(sw);
        }
        // With no configured lights the list shows a hint row and switches stays empty.
        if (lights.isEmpty()) {
            TextView hint = new TextView(this);
            hint.setText("还没有配置灯，长按上方“灯光”去设置");
            hint.setTextSize(13); hint.setTextColor(0xFF888888);
            rows.addView(hint);
        }
    }

    private void setLight(String entityId, boolean on) {
        final String base = Prefs.getUrl(this), token = Prefs.getToken(this);
        final boolean trust = Prefs.trustAll(this);
        // The service domain is the entity id's prefix before the first dot, for example
        // "light.living_room" gives "light"; an id with no dot falls back to "light".
        final String domain = entityId.contains(".") ? entityId.substring(0, entityId.indexOf('.')) : "light";
        final String svc = on ? "turn_on" : "turn_off";
        // Settings are read on the main thread before submitting, so the worker only performs the
        // network call.
        io.execute(() -> {
            try {
                HaClient.callService(base, token, domain, svc, entityId, trust);
            } catch (Exception e) {
                // The error toast is posted back to the main thread because toasts are shown from
                // there.
                ui.post(() -> toast("控制失败：" + e.getMessage()));
            }
        });
    }

    private void allOff() {
        // Sends a turn-off for each light, then sets the switches with updating raised so their
        // listeners do not send a second turn-off each.
        for (LightEntry le : lights) setLight(le.entityId, false);
        updating = true;
        for (Switch s : switches) s.setChecked(false);
        updating = false;
        resetAutoHide();
    }

    private void refreshStates() {
        // Skips the fetch when a previous one has not yet been applied, so a slow server cannot
        // build up overlapping requests from the 3-second poll.
        if (lights.isEmpty() || refreshing) return;
        refreshing = true;
        final String base = Prefs.getUrl(this), token = Prefs.getToken(this);
        final boolean trust = Prefs.trustAll(this);
        // The worker iterates a copy, so loadLights clearing the live list on the main thread
        // cannot disturb it.
        final ArrayList<LightEntry> snapshot = new ArrayList<>(lights);
        io.execute(() -> {
            List<String> states = new ArrayList<>();
            for (LightEntry le : snapshot) {
                try { states.add(HaClient.fetchState(base, token, le.entityId, trust)); }
                catch (Exception e) { states.add(null); }
            }
            ui.post(() -> applyStates(states));
        });
    }
    private volatile boolean refreshing = false;

    private void applyStates(List<String> states) {
        refreshing = false;
        // If rows were rebuilt to a different count while the fetch ran, the states no longer line
        // up and are discarded.
        if (switches.size() != states.size()) return;
        updating = true;
        for (int i = 0; i < switches.size(); i++) {
            String st = states.get(i);
            // Only "on" or "open" counts as on; any other value, including null, leaves the switch
            // off, and null also dims it to show the state is unknown.
            boolean on = "on".equals(st) || "open".equals(st);
            switches.get(i).setChecked(on);
            switches.get(i).setAlpha(st == null ? 0.35f : 1f);
        }
        updating = false;
    }

    /** 每 3 秒拉一次灯状态，保持面板与实际同步。 */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!panelOpen) return;
            refreshStates();
            // Reschedules itself on the main thread; the loop ends on the first run after
            // panelOpen turns false, or sooner when hidePanel removes it.
            ui.postDelayed(this, 3000);
        }
    };

    // ---------- helpers ----------

    private void startForegroundCompat() {
        Notification.Builder b = new Notification.Builder(this).setSmallIcon(android.R.drawable.ic_menu_manage)
                .setContentTitle("HA 灯控").setContentText("悬浮球运行中").setOngoing(true);
        // From Android 8 a foreground notification is only shown through a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created with low importance on each start.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("overlay", "悬浮球", NotificationManager.IMPORTANCE_LOW));
            b.setChannelId("overlay");
        }
        // A failure to enter the foreground is ignored, and the service keeps running.
        try { startForeground(NOTIF_ID, b.build()); } catch (Exception ignored) {}
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(6) is 16.5 + 0.5, giving 17.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
