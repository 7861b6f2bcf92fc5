/*
 * Lets a caller hand a page an alpha value for fading its content.
 */
package de.bririfen.flumos.logs;

public interface Fadeable {
    void setFadeAlpha(float alpha);
}
