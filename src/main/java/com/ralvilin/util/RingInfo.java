/*
 * Holds one sound row's values in public fields, with no methods, so callers set and read each
 * value directly.
 */
package com.ralvilin.util;

/**
 * One listed sound: its title, path, icon path and size. bNormal is false only for the row that is
 * playing.
 */
public class RingInfo {
	public String strTitle;
	public String strDir;
	public String strImgIcon;
	public long lFilesize;
	public boolean bNormal;
}
