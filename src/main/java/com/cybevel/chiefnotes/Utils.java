/*
 * Static helpers used across the app. They turn durations and calendar bitmasks into localized
 * text and convert between bit indexes and masks. Others run expand and collapse height animations
 * and pick status icons for tasks and project nodes. The rest convert drawables to bytes and back,
 * convert dp to px, find a Human by id and build SHA-1 hex strings. The methods do not depend on
 * one another; metaTypes and metaStrings are a pair of parallel arrays.
 */
package com.cybevel.chiefnotes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.cybevel.chiefnotes.projects.Node;
import com.cybevel.chiefnotesfree.R;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Utils {
	static public boolean isPaid = true;
	/**
	 * Splits a duration into whole days, hours and minutes and drops the seconds; zero gives the
	 * localized none string instead. Example: 90,061,000 ms is 1 day, the 3,661,000 ms left give 1
	 * hour, and the 61,000 ms past the hour give 1 minute, so the result is 1, 1, 1 with the short
	 * unit names between.
	 */
	static public final String millisToDHM(Resources res,long miliis)
	{
		String result = null;
		int minutes,hours,days = 0;
		if (miliis==0) result=res.getString(R.string.none);
		else
		{


			days = (int)(miliis / (24 * 60 * 60 * 1000));
			hours = (int)(miliis%(24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
			minutes = (int)(miliis%(60 * 60 * 1000)) / (60 * 1000);	
			result = days+" "+res.getString(R.string.days_short)+" "+hours+" "+res.getString(R.string.hours_short)+" "+minutes+" "+res.getString(R.string.minutes_short); 
		}

		return result;
	}

	/**
	 * Overload for callers that hold a Context rather than Resources.
	 */
	static public final String millisToDHM(Context context,long miliis)
	{
		return millisToDHM(context.getResources(),miliis);
	}

	/**
	 * metaTypes and metaStrings are parallel: the label at index i names the data type at index i,
	 * so both must keep the same order and length.
	 */
	static public int metaTypes []={Human.DATATYPE_MOBILE_TEL, Human.DATATYPE_HOME_TEL, Human.DATATYPE_WORK_TEL,
			Human.DATATYPE_HOME_EMAIL, Human.DATATYPE_WORK_EMAIL, Human.DATATYPE_HOME_FAX, Human.DATATYPE_WORK_FAX,
			Human.DATATYPE_HOME_ADDRESS, Human.DATATYPE_WORK_ADDRESS};
	static public int metaStrings []={R.string.metaMobileTel, R.string.metaHomeTel, R.string.metaWorkTel,
			R.string.metaHomeEmail, R.string.metaWorkEmail, R.string.metaHomeFax, R.string.metaWorkFax,
			R.string.metaHomeAddress, R.string.metaWorkAddress};
	/**
	 * Bit i selects month i, with January at bit 0; bits above 11 are ignored. Example: bits 5
	 * (binary 101) gives January then March separated by a space, and trim removes the leading
	 * space; 0 gives an empty string.
	 */
	static public final String monthsBitsToNames(Context context,int bits)
	{
		String result = "";
		for(int i=0; i<12 ; i++)
		{
			if (((bits >> i)  & 1) != 0) 
			{
				switch (i) {
				case 0:
					result+=" "+context.getString(R.string.january);			
					break;
				case 1:
					result+=" "+context.getString(R.string.february);
					break;
				case 2:
					result+=" "+context.getString(R.string.march);
					break;
				case 3:
					result+=" "+context.getString(R.string.april);
					break;
				case 4:
					result+=" "+context.getString(R.string.may);
					break;
				case 5:
					result+=" "+context.getString(R.string.june);
					break;
				case 6:
					result+=" "+context.getString(R.string.july);
					break;
				case 7:
					result+=" "+context.getString(R.string.august);
					break;
				case 8:
					result+=" "+context.getString(R.string.september);
					break;
				case 9:
					result+=" "+context.getString(R.string.october);
					break;
				case 10:
					result+=" "+context.getString(R.string.november);
					break;
				case 11:
					result+=" "+context.getString(R.string.december);
					break;
				}
			}
		}
		return result.trim();

	}

	/**
	 * Months are zero-based like the bitmask above; any value outside 0 to 11 returns an empty
	 * string.
	 */
	static public final String monthsName(Context context,int monthNumber)
	{
		String result ="";
		switch (monthNumber) {
		case 0:
			result= context.getString(R.string.january);
			break;
		case 1:
			result= context.getString(R.string.february);
			break;
		case 2:
			result= context.getString(R.string.march);
			break;
		case 3:
			result= context.getString(R.string.april);
			break;
		case 4:
			result= context.getString(R.string.may);
			break;
		case 5:
			result= context.getString(R.string.june);
			break;
		case 6:
			result= context.getString(R.string.july);
			break;
		case 7:
			result= context.getString(R.string.august);
			break;
		case 8:
			result= context.getString(R.string.september);
			break;
		case 9:
			result= context.getString(R.string.october);
			break;
		case 10:
			result= context.getString(R.string.november);
			break;
		case 11:
			result= context.getString(R.string.december);
			break;
		}
		return result;
	}


	/**
	 * Bit i stands for day i+1, so bits 9 (binary 1001) gives "1 4"; only the low 31 bits are
	 * read.
	 */
	static public final String daysOfMonthBitsToNames(Context context,int bits)
	{
		String result = "";
		for(int i=0; i<31 ; i++)
		{
			if (((bits >> i)  & 1) != 0) 
			{
				result+=" "+(i+1);
			}
		}
		return result.trim();
	}


	/**
	 * Same scheme, with Monday at bit 0 through Sunday at bit 6; for example bits 96 gives the
	 * short names for Saturday and Sunday.
	 */
	static public final String daysOfWeekBitsToNames(Context context,int bits)
	{
		String result = "";
		for(int i=0; i<7 ; i++)
		{
			if (((bits >> i)  & 1) != 0) 
			{
				switch (i) {
				case 0:
					result+=" "+context.getString(R.string.mo);			
					break;
				case 1:
					result+=" "+context.getString(R.string.tu);
					break;
				case 2:
					result+=" "+context.getString(R.string.we);
					break;
				case 3:
					result+=" "+context.getString(R.string.th);
					break;
				case 4:
					result+=" "+context.getString(R.string.fr);
					break;
				case 5:
					result+=" "+context.getString(R.string.sa);
					break;
				case 6:
					result+=" "+context.getString(R.string.su);
					break;
				}
			}
		}
		return result.trim();
	}


	/**
	 * dow is zero-based from Monday, matching the weekday bitmask; out-of-range values give an
	 * empty string.
	 */
	static public final String getDayOfWeekShortName(Context context, int dow)
	{
		String result = "";
		switch (dow) {
		case 0:
			result = context.getString(R.string.mo);
			break;
		case 1:
			result = context.getString(R.string.tu);
			break;
		case 2:
			result = context.getString(R.string.we);
			break;
		case 3:
			result = context.getString(R.string.th);
			break;
		case 4:
			result = context.getString(R.string.fr);
			break;
		case 5:
			result = context.getString(R.string.sa);
			break;
		case 6:
			result = context.getString(R.string.su);
			break;
		}
		return result;
	}

	static public final String getDayOfWeekLongName(Context context, int dow)
	{
		String result = "";
		switch (dow) {
		case 0:
			result = context.getString(R.string.monday);
			break;
		case 1:
			result = context.getString(R.string.tuesday);
			break;
		case 2:
			result = context.getString(R.string.wednesday);
			break;
		case 3:
			result = context.getString(R.string.thursday);
			break;
		case 4:
			result = context.getString(R.string.friday);
			break;
		case 5:
			result = context.getString(R.string.saturday);
			break;
		case 6:
			result = context.getString(R.string.sunday);
			break;
		}
		return result;
	}

	/**
	 * Returns the index of the lowest set bit, the inverse of getBitValue for single-bit values: 8
	 * gives 3 and 12 gives 2, while 0 has no set bit and gives -1.
	 */
	static public final int getBitNumber(int value)
	{
		int result = 0;
		while (((value >>result) & 1) ==0 && result <32) result++;
		if (result>=32) result = -1;
		return result;	
	}


	/**
	 * Mask for bit number what, e.g. 3 gives 8; Java reduces the shift count to 0 to 31.
	 */
	static public final int getBitValue(int what)
	{
		int result = 1 << what;
		return result;
	}

	/**
	 * Measures the view at its parent's current width with unbounded height to find its natural
	 * height, then animates the height from 0 up to that value.
	 */
	public static final void expand(final View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The animation lasts the target height in dp as milliseconds, so 300 px at density 2 runs
		// for 150 ms.
		final int targtetHeight = v.getMeasuredHeight();

		// Height is set to zero before the view is made visible, so the first frame does not show
		// it at full size.
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the fixed pixel height becomes WRAP_CONTENT, so later content
				// changes can still resize the view.
				v.getLayoutParams().height = interpolatedTime == 1
						? LayoutParams.WRAP_CONTENT
						: (int)(targtetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		a.setDuration((int)(targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Shrinks from the current measured height to 0 and sets GONE on the last frame, using the
	 * same 1 dp per ms duration as expand. The view must already be laid out for getMeasuredHeight
	 * to give its real height.
	 */
	public static final void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if(interpolatedTime == 1){
					v.setVisibility(View.GONE);
				}else{
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Checks run in priority order: done, then expired, then alertNeeded, else working. A done
	 * task therefore shows the done icon even when its date has passed.
	 */
	public static final int getIconResource(Task t)
	{
		int res = -1;
		if(t.isDone()) res = R.drawable.ic_done;
		else if (t.isExpired()) res = R.drawable.ic_expired;
		else if (t.alertNeeded()) res = R.drawable.ic_nearest;
		else res = R.drawable.ic_working;
		return res;
	}


	/**
	 * Picks a root-project or a project-task variant at each step. Priority is node done, task
	 * expired, node expired, task alert, node nearest, otherwise normal. For a non-root task the
	 * node-level expired and nearest cases reuse the task's own expired and nearest icons. Only a
	 * root project gets the with-expired-tasks and with-nearest-tasks icons.
	 */
	public static final int getIconResource(Node n)
	{
		int res = -1;
		
		if(n.isDone()) 
		{
			if (n.getTask().isRootProject()) res = R.drawable.ic_done_project;
			else res = R.drawable.ic_done_project_task;
		}
		else if (n.getTask().isExpired()) 
		{
			if (n.getTask().isRootProject()) res = R.drawable.ic_expired_project;
			else res = R.drawable.ic_expired_project_task;
		}
		else if (n.isExpired()) 
		{
			if (n.getTask().isRootProject()) res = R.drawable.ic_project_with_expired_tasks;
			else res = R.drawable.ic_expired_project_task;
		}
		else if (n.getTask().alertNeeded()) 
		{
			if (n.getTask().isRootProject()) res = R.drawable.ic_nearest_project;
			else res = R.drawable.ic_nearest_project_task;
		}
		else if (n.isNearest())
		{
			if (n.getTask().isRootProject()) res = R.drawable.ic_project_with_nearest_tasks;
			else res = R.drawable.ic_nearest_project_task;	
		}
		else 
		{
			if (n.getTask().isRootProject()) res = R.drawable.ic_normal_project;
			else res = R.drawable.ic_normal_project_task;	
		}
		return res;
	}
	/**
	 * Same choice as the Node overload but from the Task alone, so node-level expired and nearest
	 * states are never checked; WidgetFactory uses it for project rows.
	 */
	public static final int getProjectIconResource(Task t)
	{
		int res = -1;
		if(t.isDone()) 
		{
			if (t.isRootProject()) res = R.drawable.ic_done_project;
			else res = R.drawable.ic_done_project_task;
		}
		else if (t.isExpired()) 
		{
			if (t.isRootProject()) res = R.drawable.ic_expired_project;
			else res = R.drawable.ic_expired_project_task;
		}
		else if (t.alertNeeded()) 
		{
			if (t.isRootProject()) res = R.drawable.ic_nearest_project;
			else res = R.drawable.ic_nearest_project_task;
		}
		else 
		{
			if (t.isRootProject()) res = R.drawable.ic_normal_project;
			else res = R.drawable.ic_normal_project_task;	
		}
		return res;
	}




	/**
	 * Only a BitmapDrawable is accepted, and any other Drawable type throws ClassCastException at
	 * the cast. The bitmap is encoded as PNG, and null input gives null.
	 */
	public static byte[] drawableToByteArray(Drawable d)
	{
		byte [] result = null;
		
		if (d != null)
		{
			Bitmap imageBitmap=((BitmapDrawable)d).getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			result = baos.toByteArray();
		}

		return result;
	}
	
	/**
	 * Reverses drawableToByteArray, binding the drawable to the context's resources; null data
	 * gives null.
	 */
	public static Drawable byteToDrawable(Context _context, byte[] data)
	{
		Drawable result = null;
		if (data != null)
		{
			result = new BitmapDrawable(_context.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
		}
		return result;
	}
	
	/**
	 * Scales by display density and truncates: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4
	 * because 4.5 is cut down.
	 */
	public static int dpToPx(Context context, int dp)
	{
		Resources r = context.getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,r.getDisplayMetrics());
		return px;
	}
	
	/**
	 * Linear search that returns the first Human with a matching id, or null when none matches or
	 * the list is empty.
	 */
	public static Human findHumanById(List<Human> where, long id)
	{
		Human result = null;
		for(Human hum : where)
		{
			if (hum.getId() == id) 
			{
				result = hum;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Null and empty input both give an empty string. Otherwise the UTF-8 bytes are hashed and
	 * each of the 20 digest bytes becomes two uppercase hex digits, 40 characters in all. If
	 * either exception is caught, the stack trace is printed and null is returned.
	 */
	public static String sha1Hash( String toHash ) {
		String hash = null;
		if (toHash == null) hash="";
		else if (toHash.length() == 0) hash="";
		else
		{
		    try{
		    	MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
		        byte[] bytes = toHash.getBytes("UTF-8");
		        digest.update(bytes, 0, bytes.length);
		        bytes = digest.digest();
		        StringBuilder sb = new StringBuilder();
		        for( byte b : bytes )
		        {
		           // %02X pads to two digits and prints negative bytes as unsigned, so 10 gives 0A
		           // and -1 gives FF.
		           sb.append( String.format("%02X", b) );
		        }
		        hash = sb.toString();
		    } 
		    catch( NoSuchAlgorithmException e )
		    {
		        e.printStackTrace();
		    } 
		    catch( UnsupportedEncodingException e )
		    {
		        e.printStackTrace();
		    }
		}
	    return hash;
	}
}
