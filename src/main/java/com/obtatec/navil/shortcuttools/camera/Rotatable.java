/*
 * Contract for views that accept an orientation, optionally animated.
 */
package com.obtatec.navil.shortcuttools.camera;

public interface Rotatable
{
    public void setOrientation(int orientation, boolean animation);
}
