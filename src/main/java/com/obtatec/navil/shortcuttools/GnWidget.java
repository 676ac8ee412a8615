/*
 * Declares cleanup, pause, resume and screen-id callbacks for widget implementations.
 */
package com.obtatec.navil.shortcuttools;

public interface GnWidget
{
    public void cleanUp();
    public void onPause();
    public void onResume();
    public void setCurScreen(int screenId);
    public void setScreen(int screenId);
}
