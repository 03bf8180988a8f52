/*
 * ScrollView that never takes touch events away from its children, so date and time pickers inside
 * it get their own drags. super is still called so the view keeps its internal touch tracking, but
 * its result is discarded.
 */
package com.cybevel.chiefnotesfree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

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
		super.onInterceptTouchEvent(me);
		return false;
	}
}
