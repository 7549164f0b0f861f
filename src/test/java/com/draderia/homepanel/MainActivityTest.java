/*
 * Drives MainActivity as a user would. It seeds Prefs, checks that the fields show the seeded
 * values, edits them and saves. It then checks that without overlay permission the permission
 * screen opens, with a toast, and no service starts, that with permission the service starts with
 * no action, and that stop sends ACTION_STOP.
 */
package com.draderia.homepanel;

import static com.draderia.homepanel.TestSupport.text;
import static com.draderia.homepanel.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void showsSavesStartsAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        // Seeded before the activity is built, so onCreate reads these values into the fields.
        Prefs.save(app, "http://127.0.0.1:1", "t0", "light.a=A", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // Fields come back in tree order, which matches the order onCreate adds them.
        List<EditText> f = views(root, EditText.class);
        assertEquals("http://127.0.0.1:1", f.get(0).getText().toString());
        assertEquals("t0", f.get(1).getText().toString());
        assertEquals("light.a=A", f.get(2).getText().toString());
        CheckBox trust = views(root, CheckBox.class).get(0);
        assertTrue(trust.isChecked());

        f.get(0).setText("http://127.0.0.1:2");
        f.get(1).setText("t1");
        f.get(2).setText("light.a=A\nswitch.fan=风扇");
        trust.setChecked(false);
        text(root, "保存并启动悬浮球").performClick();
        // Prefs hold the edited values even though this click ends on the permission path.
        assertEquals("http://127.0.0.1:2", Prefs.getUrl(app));
        assertEquals("t1", Prefs.getToken(app));
        assertEquals("light.a=A\nswitch.fan=风扇", Prefs.getEntities(app));
        assertEquals(false, Prefs.trustAll(app));
        // No overlay permission yet: the permission screen opens instead of the bubble.
        Intent perm = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, perm.getAction());
        assertEquals("package:com.draderia.homepanel", perm.getDataString());
        // saveAndStart returns before startService when permission is missing.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请先允许"));

        // From here Settings.canDrawOverlays returns true, so the same click reaches startService.
        ShadowSettings.setCanDrawOverlays(true);
        text(root, "保存并启动悬浮球").performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), start.getComponent().getClassName());
        // A null action marks a start; the stop button below sets ACTION_STOP.
        assertNull(start.getAction());

        text(root, "停止悬浮球").performClick();
        assertEquals(OverlayService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }
}
