/*
 * Callbacks a focus indicator implements: clear, start, success and failure display.
 */
package com.obtatec.navil.shortcuttools.camera;

public interface FocusIndicator
{
	public void clear();
	public void showFail(boolean b);
	public void showSuccess(boolean b);
	public void showStart();
}
