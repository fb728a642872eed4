/*
 * Tests ClassFun through its singleton: getDeltaList filtering and ordering colour cards by their
 * difference from a target, LightCompensate turning hue and back, PtInPolygon on a concave shape,
 * and the SharedPreferences wrappers. Cards come from card(), which uses
 * ColorSpaceHelper.illuminant, so the target and the candidates share one illuminant.
 */
package com.smart.android.smartcolor.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;

import com.smart.android.smartcolor.colorspace.LAB;
import com.smart.android.smartcolor.colorspace.LCHab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** ClassFun: colour matching list, light compensation, polygon hit test, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClassFunTest {
    private final ClassFun fun = ClassFun.getInstance();

    private static ColorCard card(String number, double l, double a, double b) {
        ColorCard card = new ColorCard();
        card.setNumber(number);
        card.setLab(new LAB(ColorSpaceHelper.illuminant, l, a, b));
        return card;
    }

    @Test
    public void deltaListKeepsCardsWithinToleranceNearestFirst() {
        // The input order is far, near, same; the result must come back nearest first, not in
        // input order.
        List<ColorCard> cards = Arrays.asList(card("far", 70, 10, 10), card("near", 51, 10, 10), card("same", 50, 10, 10));
        // With tolerance 3, "same" is 0 away and "near" is 1 unit of L away, so both are kept;
        // "far" is 20 units of L away and is dropped.
        List<ColorCard> result = fun.getDeltaList(card("target", 50, 10, 10), cards, 3);
        assertEquals(2, result.size());
        assertEquals("same", result.get(0).getNumber());
        assertEquals("near", result.get(1).getNumber());
        // The list fills in each returned card's deltaE and deltaCMC; an identical colour gives a
        // deltaE of 0.
        assertEquals(0, result.get(0).getDeltaE(), 1e-9);
        assertTrue(result.get(1).getDeltaE() > 0 && result.get(1).getDeltaE() <= 3);
        assertTrue(result.get(1).getDeltaCMC() > 0);
        // A null card list gives an empty list, not null.
        assertTrue(fun.getDeltaList(card("target", 50, 10, 10), null, 3).isEmpty());
    }

    @Test
    public void lightCompensateTurnsHueAndComesBack() {
        LAB lab = new LAB(ColorSpaceHelper.illuminant, 60, 20, -30);
        LCHab before = LCHab.fromLAB(lab);
        // true turns the hue by +10.33° and keeps L and C. a 20, b −30 has a hue of −56.31°, which
        // wraps to 303.69°, so 314.02° is expected.
        LCHab shown = LCHab.fromLAB(fun.LightCompensate(lab, true));
        assertEquals(before.getL(), shown.getL(), 1e-9);
        assertEquals(before.getC(), shown.getC(), 1e-9);
        assertEquals(fun.formatTo360(before.getH() + 10.33), shown.getH(), 1e-9);
        // false turns the hue back by the same amount, so a and b return within 1e-9.
        LAB back = fun.LightCompensate(fun.LightCompensate(lab, true), false);
        assertEquals(lab.getA(), back.getA(), 1e-9);
        assertEquals(lab.getB(), back.getB(), 1e-9);
    }

    @Test
    public void pointInPolygon() {
        // L-shaped polygon: the notch (7,7) is outside
        List<Point> shape = Arrays.asList(new Point(0, 0), new Point(10, 0), new Point(10, 5),
                new Point(5, 5), new Point(5, 10), new Point(0, 10));
        // (2,8) lies in the upper arm, (8,2) in the lower arm, and (−1,2) to the left of the whole
        // shape.
        assertTrue(fun.PtInPolygon(new Point(2, 8), shape));
        assertTrue(fun.PtInPolygon(new Point(8, 2), shape));
        assertFalse(fun.PtInPolygon(new Point(7, 7), shape));
        assertFalse(fun.PtInPolygon(new Point(-1, 2), shape));
    }

    @Test
    public void settingsReadEmptyWhenMissing() {
        // Robolectric's application context. A missing key reads as an empty string rather than
        // null, and deleting the key brings that back.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", fun.readSharedPre(context, "cusNum"));
        fun.saveSharedPre(context, "cusNum", "C01");
        assertEquals("C01", fun.readSharedPre(context, "cusNum"));
        fun.deleteSharedPre(context, "cusNum");
        assertEquals("", fun.readSharedPre(context, "cusNum"));
    }
}
