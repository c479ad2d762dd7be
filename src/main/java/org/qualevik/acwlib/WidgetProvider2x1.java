/*
 * Inherits all behaviour from ACWProvider; getWidgetWidth matches its class name for width 2.
 */
package org.qualevik.acwlib;

public class WidgetProvider2x1 extends ACWProvider {

}
