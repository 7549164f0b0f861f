/*
 * Turns the multi-line entity text from Prefs into ordered (entityId, name) pairs, one per line,
 * split at the first '='.
 */
package com.draderia.homepanel;

import java.util.ArrayList;
import java.util.List;

/** One configured light: a line "entity_id=显示名" of Prefs.getEntities. */
public final class LightEntry {
    public final String entityId;
    public final String name;

    private LightEntry(String entityId, String name) { this.entityId = entityId; this.name = name; }

    /** One entry per non-blank line, in order; a line with no '=' shows its id as its name. */
    public static List<LightEntry> parse(String text) {
        List<LightEntry> out = new ArrayList<>();
        // Only "\n" separates lines; a trailing "\r" from Windows line ends is removed by trim. A
        // line "light.b=x=y" gives id "light.b" and name "x=y".
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int eq = line.indexOf('=');
            String id = eq < 0 ? line : line.substring(0, eq).trim();
            out.add(new LightEntry(id, eq < 0 ? id : line.substring(eq + 1).trim()));
        }
        return out;
    }
}
