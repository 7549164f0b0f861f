/*
 * Builds the settings screen in code: three text fields, a trust checkbox and start and stop
 * buttons inside a scroll view, each field filled from Prefs when created. Saving always writes
 * all four values through Prefs.save first. It then either sends the user to the system
 * overlay-permission screen or starts OverlayService with an intent that has no action. The stop
 * button instead sends OverlayService the ACTION_STOP action.
 */
package com.draderia.homepanel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Settings page: edits Prefs, starts and stops the bubble. */
public class MainActivity extends Activity {

    /**
     * Assigned in onCreate and read only in saveAndStart, which the button can call only after
     * onCreate.
     */
    private EditText url, token, entities;
    private CheckBox trust;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(12));

        // The fields are added in the order address, token, entities, and MainActivityTest finds
        // the EditTexts by that order.
        url = field(root, "Home Assistant 地址", Prefs.getUrl(this));
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        token = field(root, "长期访问令牌", Prefs.getToken(this));
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        entities = field(root, "灯列表（每行一个：entity_id=显示名）", Prefs.getEntities(this));
        // MULTI_LINE lets Enter insert the "\n" that LightEntry.parse splits on.
        entities.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        entities.setMinLines(3); entities.setGravity(Gravity.TOP | Gravity.START);
        trust = new CheckBox(this);
        trust.setText("信任所有证书（自签名 https）");
        trust.setChecked(Prefs.trustAll(this));
        root.addView(trust);

        Button start = new Button(this);
        start.setText("保存并启动悬浮球"); start.setAllCaps(false);
        start.setOnClickListener(v -> saveAndStart());
        root.addView(start);
        Button stop = new Button(this);
        stop.setText("停止悬浮球"); stop.setAllCaps(false);
        stop.setOnClickListener(v -> startService(new Intent(this, OverlayService.class).setAction(OverlayService.ACTION_STOP)));
        root.addView(stop);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * Appends a label and then an empty-styled EditText to root, in call order, and returns the
     * EditText so the caller can set its input type.
     */
    private EditText field(LinearLayout root, String label, String value) {
        TextView t = new TextView(this);
        t.setText(label); t.setTextSize(13); t.setPadding(0, dp(8), 0, 0);
        root.addView(t);
        EditText e = new EditText(this);
        e.setText(value);
        root.addView(e);
        return e;
    }

    private void saveAndStart() {
        // Saving happens before the permission check, so values typed here are kept while the user
        // is away on the permission screen.
        Prefs.save(this, url.getText().toString(), token.getText().toString(),
                entities.getText().toString(), trust.isChecked());
        // Without the overlay permission the bubble can't be added: send the user to grant it.
        if (!Settings.canDrawOverlays(this)) {
            toast("请先允许“显示在其他应用上层”，再回来点保存");
            // The "package:" URI opens the overlay setting for this app alone rather than the full
            // list.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        // Started without an action, which is how OverlayService tells a start apart from the stop
        // button's ACTION_STOP.
        startService(new Intent(this, OverlayService.class));
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 12 dp gives 31.5 + 0.5 = 32.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
