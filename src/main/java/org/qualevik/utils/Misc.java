/*
 * Left-pads strings under two characters with one zero, so "7" becomes "07".
 */
package org.qualevik.utils;

public class Misc {
	public static String zeroPad(String s) {
		return (s.length() < 2 ? "0" + s : s);
	}
}
