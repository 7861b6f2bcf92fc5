package de.bririfen.flumos.logs;

import b.a.a.a.c.g;
import b.a.a.a.e.h;

/**
 * Bands are 11 wide and include their upper bound. For example 15 and 22 read "ok-", and -1 or
 * less reads "CHECK".
 */
public class QualityLabelFormatter implements h {
    @Override
    public String a(float value, g gravity) {
        if (Float.compare(value, -1f) <= 0) return "CHECK";
        if (Float.compare(value, 11f) <= 0) return "low";
        if (Float.compare(value, 22f) <= 0) return "ok-";
        if (Float.compare(value, 33f) <= 0) return "ok";
        if (Float.compare(value, 44f) <= 0) return "ok+";
        return "high";
    }
}
