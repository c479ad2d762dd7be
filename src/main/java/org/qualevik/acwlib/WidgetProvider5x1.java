/*
 * Inherits everything from ACWProvider and declares no members of its own.
 */
package org.qualevik.acwlib;

public class WidgetProvider5x1 extends ACWProvider {

}
