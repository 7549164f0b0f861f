/*
 * Helpers for the Robolectric tests: find views by type or shown text in a view tree, and wait for
 * results that background threads post to the main looper.
 */
package com.draderia.homepanel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finds views in a window and waits for the app's background calls to land on the main looper. */
final class TestSupport {
    private TestSupport() {}

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Depth-first, parent before children, so lists come back in layout order; the tests rely
        // on this order to pick fields and Switches by index.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    static TextView text(View root, String s) {
        // contentEquals compares against any CharSequence, styled text included; the first match
        // in tree order wins.
        for (TextView t : views(root, TextView.class)) if (s.contentEquals(t.getText())) return t;
        throw new AssertionError("no view shows " + s);
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 8 s of wall-clock time, running the main looper each round so posted
        // callbacks execute before the condition is checked.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }
}
