package com.cybevel.chiefnotes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

//ScrollView that never intercepts touch events, so that nested
//date and time pickers receive them.
public class DateTimeScrollView extends ScrollView {

	public DateTimeScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DateTimeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DateTimeScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent me) {
		// The super call still runs so ScrollView keeps tracking the touch. Returning false leaves
		// every event to the children.
		super.onInterceptTouchEvent(me);
		return false;
	}
}
