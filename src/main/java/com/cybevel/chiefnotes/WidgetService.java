package com.cybevel.chiefnotes;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the widget's list a WidgetFactory, which reads the undone tasks.
 */
public class WidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetFactory(getApplicationContext(), intent);
	}
}
