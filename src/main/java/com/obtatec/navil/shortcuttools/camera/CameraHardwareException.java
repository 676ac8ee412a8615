/*
 * Checked exception that wraps an underlying Throwable as its cause.
 */
package com.obtatec.navil.shortcuttools.camera;

public class CameraHardwareException extends Exception
{
	private static final long serialVersionUID = 2174128392066521979L;

	public CameraHardwareException(Throwable e) 
	{
        super(e);
    }
}
