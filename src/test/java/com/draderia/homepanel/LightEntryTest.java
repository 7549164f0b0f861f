/*
 * Checks LightEntry.parse on one input that covers trimming around '=', skipping empty and blank
 * lines, a line without '=' and a name containing '='.
 */
package com.draderia.homepanel;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class LightEntryTest {
    @Test public void parseRules() {
        List<LightEntry> l = LightEntry.parse(" light.a = 客厅灯 \n\n  \nswitch.fan\nlight.b=x=y\n");
        assertEquals(3, l.size());
        assertEquals("light.a", l.get(0).entityId); assertEquals("客厅灯", l.get(0).name);
        assertEquals("switch.fan", l.get(1).entityId); assertEquals("switch.fan", l.get(1).name);
        assertEquals("light.b", l.get(2).entityId); assertEquals("x=y", l.get(2).name);
    }
}
