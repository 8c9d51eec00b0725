/*
 * Static helpers wrap common view operations so that callers get null or a no-op instead of an
 * exception. They cover lookups by resource ID, searches up the parent chain or down the child
 * tree for the first view of a given class, and setters that take a resource ID, Drawable, Bitmap
 * or text as a plain Object. getDrawable turns those Objects into drawables for the compound-icon
 * setters, and the multi-argument setViewContent sets text first and then icons. Every setter
 * ignores a null view, and the content setters log their failures through the shared Log rather
 * than throwing them.
 */
package com.prilania.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilania.common.KMLog;

public abstract class KMView {
	public static final KMLog Log = KMLog.getLog("KMView");

	/**
	 * Any Throwable from the lookup is swallowed, so null can mean no activity, no matching ID or
	 * a failed lookup.
	 */
	public static View findViewById(Activity activity, int resourceId) {
		View view = null;
		if(activity != null) {
			try {
				view = activity.findViewById(resourceId);
			} catch(Throwable e) {
			}
		}
		return view;
	}
	
	public static View findViewById(View viewParent, int resourceId) {
		View view = null;
		if(viewParent != null) {
			try {
				view = viewParent.findViewById(resourceId);
			} catch(Throwable e) {
			}
		}
		return view;
	}

	@SuppressWarnings("unchecked")
	public static <V extends View> V findParent(View view, Class<V> clazzParent) {
		try {
			if((view == null)  || (clazzParent == null)) {
				return null;
			}
			// The walk starts at the immediate parent, so the view itself is never returned. It
			// follows ViewParent links upward until getParent yields null and returns the nearest
			// ancestor whose class is clazzParent or a subclass of it.
			ViewParent parent = view.getParent();
			for(; parent != null; parent = parent.getParent()) {
				Class<?> clazz = parent.getClass();
				if(clazzParent.isAssignableFrom(clazz)) {
					return (V)parent;
				}
			}
		} catch(Throwable e) {
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static <V extends View> V findParentOrMe(View view, Class<V> clazzParent) {
		// The view itself wins when it already matches, and only otherwise is the ancestor chain
		// searched; null inputs give null.
		if((view == null)  || (clazzParent == null)) {
			view = null;
		}
		else if(clazzParent.isAssignableFrom(view.getClass())) {
		}
		else {
			view = findParent(view, clazzParent);
		}
		return (V)view;
	}

	public static <V extends View> V findChild(View viewParent, Class<V> clazzChild) {
		return findChild(viewParent, clazzChild, true);
	}
	
	@SuppressWarnings("unchecked")
	public static <V extends View> V findChild(View viewParent, Class<V> clazzChild, boolean isRecursive) {
		View viewTemp = null;
		if((viewParent == null) || (clazzChild == null)) {
			return null;
		}
		// A leaf view has no children, so it yields null without being tested itself;
		// findChildOrMe includes the start view.
		if(!(viewParent instanceof ViewGroup)) {
			return null;
		}
		ViewGroup viewGroupParent = (ViewGroup)viewParent;
		int nCount = viewGroupParent.getChildCount();
		// The search is depth-first in child order: child i is tested, then (when recursive) its
		// whole subtree, before child i+1 is looked at. For a tree A{B{C}, D} where both C and D
		// match, C is returned because B's subtree is searched before D.
		for(int i = 0; i < nCount; i++) {
			viewTemp = viewGroupParent.getChildAt(i);
			if(viewTemp == null) {
				// skip missing child
			}
			else if(clazzChild.isAssignableFrom(viewTemp.getClass())) {
				return (V)viewTemp;
			}
			else if(!isRecursive) {
				// it's all right.
			}
			else {
				viewTemp = findChild(viewTemp, clazzChild, true);
				if(viewTemp != null) {
					return (V)viewTemp;
				}
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static <V extends View> V findChildOrMe(View viewParent, Class<V> clazzChild) {
		return findChildOrMe(viewParent, clazzChild, true);
	}
	
	@SuppressWarnings("unchecked")
	public static <V extends View> V findChildOrMe(View viewParent, Class<V> clazzChild, boolean isRecursive) {
		// The start view is returned when it already matches; otherwise its descendants are
		// searched as findChild does.
		if((viewParent == null)  || (clazzChild == null)) {
			viewParent = null;
		}
		else if(clazzChild.isAssignableFrom(viewParent.getClass())) {
		}
		else {
			viewParent = findChild(viewParent, clazzChild, isRecursive);
		}
		return (V) viewParent;
	}
	
	public static Drawable getDrawable(View view, Object o) {
		if(view == null) {
			return null;
		}
		if(o == null) {
			return null;
		}
		try {
			// Resource ID 0 counts as no drawable and is not looked up. Types other than Integer,
			// Drawable and Bitmap also give null, which setTextViewIcon passes on to clear that
			// side.
			if(o instanceof Integer) {
				int nResourceId = ((Integer)o).intValue();
				if(nResourceId == 0) {
					return null;
				}
				return view.getResources().getDrawable(nResourceId);
			}
			else if(o instanceof Drawable) {
				return (Drawable)o;
			}
			else if(o instanceof Bitmap) {
				return new BitmapDrawable(view.getResources(), (Bitmap)o);
			}
		} catch(Throwable e) {
			Log.e("", "KMView.getViewDrawable(.., ..) failed for %s", e.toString());
		}
		return null;
	}

	public static void setViewContent(ImageView view, Object o) {
		if(view == null) {
			// it's all right.
		}
		else if(o == null) {
			view.setImageDrawable(null);
		}
		else {
			try {
				// An object of any other type falls through every branch and leaves the current
				// image unchanged, whereas null and ID 0 clear it.
				if(o instanceof Integer) {
					int nResourceId = ((Integer)o).intValue();
					if(nResourceId == 0) {
						view.setImageDrawable(null);
					}
					else {
						view.setImageResource(nResourceId);
					}
				}
				else if(o instanceof Drawable) {
					view.setImageDrawable((Drawable)o);
				}
				else if(o instanceof Bitmap) {
					view.setImageBitmap((Bitmap)o);
				}
			} catch(Throwable e) {
				Log.e("", "KMView.setViewContent(ImageView, ..) failed for %s", e.toString());
			}
		}
	}

	public static void setViewContent(TextView view, Object o) {
		if(view == null) {
			// it's all right.
		}
		else if(o == null) {
			view.setText("");
		}
		else {
			try {
				// Every Integer is read as a string resource ID and never shown as a number. To
				// display 42, pass a Long or a String, which reaches the toString branch.
				if(o instanceof Integer) {
					int nResourceId = ((Integer)o).intValue();
					if(nResourceId == 0) {
						view.setText("");
					}
					else {
						view.setText(nResourceId);
					}
				}
				else if(o instanceof CharSequence) {
					view.setText((CharSequence)o);
				}
				else {
					view.setText(o.toString());
				}
			} catch(Throwable e) {
				Log.e("", "KMView.setViewContent(TextView, ..) failed for %s", e.toString());
			}
		}
	}
	
	public static void setViewContent(TextView view, Object oTextView, Object oLeft) {
		setViewContent(view, oTextView, oLeft, null, null, null);
	}

	public static void setViewContent(TextView view, Object oTextView, Object oLeft, Object oTop, Object oRight, Object oBottom) {
		if(view == null) {
			// it's all right.
		}
		else {
			// Icons are set after the text. A null icon argument clears that side, so the
			// three-argument form clears the top, right and bottom icons.
			setViewContent(view, oTextView);
			setTextViewIcon(view, oLeft, oTop, oRight, oBottom);
		}
	}
	
	public static void setTextViewIcon(TextView view, Object oLeft) {
		setTextViewIcon(view, oLeft, null, null, null);
	}
	
	public static void setTextViewIcon(TextView view, Object oLeft, Object oTop, Object oRight, Object oBottom) {
		if(view == null) {
			// it's all right.
		}
		else {
			view.setCompoundDrawablesWithIntrinsicBounds(getDrawable(view, oLeft), getDrawable(view, oTop), getDrawable(view, oRight), getDrawable(view, oBottom));
		}
	}
	
	
	public static void setTextViewMarquee(TextView view, int nRepeatLimit) {
		if(view == null) {
			// it's all right.
		}
		else {
			// Marquee scrolling needs single-line mode and the selected state; setSelected(true)
			// starts it even though the view does not hold focus.
			view.setSingleLine(true);
			view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			view.setMarqueeRepeatLimit(nRepeatLimit);
			view.setSelected(true);
		}
	}
	public static void setTextViewMarquee(TextView view) {
		// A repeat limit of -1 makes TextView repeat the marquee indefinitely.
		setTextViewMarquee(view, -1);
	}
}
