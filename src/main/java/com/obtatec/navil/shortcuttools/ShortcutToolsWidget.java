package com.obtatec.navil.shortcuttools;

import android.appwidget.AppWidgetProvider;

/**
 * widget 窗口提供者，主要来描述一个widget的属性信息
 */
public class ShortcutToolsWidget extends AppWidgetProvider
{
	
}
