/*
 * Static helpers for Android views: null-tolerant lookups by id, searches up the parent chain or
 * down the child tree for the first view of a given class, and setters that take a loosely typed
 * content object. Content and icons may be a resource-id Integer, a Drawable or a Bitmap, and text
 * content may also be any CharSequence or other object; null or an Integer 0 clears the target.
 * The lookup and content helpers catch every Throwable and then return null, or log through the
 * shared Log and leave the view as it is, so callers must handle null results.
 */
package com.brabevia.kmlib.kmcommon.view;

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

import com.brabevia.kmlib.kmcommon.common.KMLog;

public abstract class KMView {
    public static final KMLog Log = KMLog.getLog("KMView");

    /**
     * Returns null when the activity is null or the lookup throws; the exception is discarded
     * without logging.
     */
    public static View findViewById(Activity activity, int id) {
        View view = null;
        try {
            if (activity != null) {
                view = activity.findViewById(id);
            }
        } catch (Throwable e) {
        }
        return view;
    }

    public static View findViewById(View view, int id) {
        View v = null;
        try {
            if (view != null) {
                v = view.findViewById(id);
            }
        } catch (Throwable e) {
        }
        return v;
    }

    public static <V extends View> V findParent(View view, Class<V> cls) {
        V v = null;
        if (view == null || cls == null) return v;
        try {
            // The walk follows ViewParent links, which can include parents that are not Views;
            // those never match a View subclass, so the loop just runs on until getParent returns
            // null. The first match is the nearest ancestor.
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (cls.isAssignableFrom(parent.getClass())) {
                    v = (V) parent;
                    break;                              // 找到后就结束遍历
                }
            }
        } catch (Throwable e) {
        }
        return v;
    }

    public static <V extends View> V findParentOrMe(View view, Class<V> cls) {
        V v = null;
        if (view != null && cls != null) {
            // The view itself wins before any ancestor is looked at.
            if (cls.isAssignableFrom(view.getClass())) {
                v = (V) view;
            } else {
                v = findParent(view, cls);
            }
        }
        return v;
    }

    public static <V extends View> V findChild(View view, Class<V> cls) {
        return findChild(view, cls, true);
    }

    /**
     * Searches depth-first in child order: each child is tested, then its own subtree, before the
     * next sibling. With children A, a group holding a matching X, and a matching sibling B, X is
     * returned, not the shallower B. The view passed in is never tested itself; with recurse false
     * only direct children are checked.
     */
    public static <V extends View> V findChild(View view, Class<V> cls, boolean recurse) {
        V v = null;
        if (view != null && cls != null) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0, n = group.getChildCount(); i < n; i++) {
                    View child = group.getChildAt(i);
                    if (child != null) {
                        if (cls.isAssignableFrom(child.getClass())) {
                            v = (V) child;
                            break;                                                  // 找到后就结束遍历
                        } else if (recurse && (v = findChild(child, cls, true)) != null) {
                            break;                                                  // 找到后就结束遍历
                        }
                    }
                }
            }
        }
        return v;
    }

    public static <V extends View> V findChildOrMe(View view, Class<V> cls) {
        return findChildOrMe(view, cls, true);
    }

    public static <V extends View> V findChildOrMe(View view, Class<V> cls, boolean recurse) {
        V v = null;
        if (view != null && cls != null) {
            // Same rule as findParentOrMe, but the search then goes down into the children instead
            // of up.
            if (cls.isAssignableFrom(view.getClass())) {
                v = (V) view;
            } else {
                v = findChild(view, cls, recurse);
            }
        }
        return v;
    }

    public static Drawable getDrawable(View view, Object drawable) {
        Drawable d = null;
        if (view == null) {
        } else if (drawable == null) {
        } else {
            try {
                // Types other than Integer, Drawable and Bitmap fall through and give null.
                if (drawable instanceof Integer) {
                    int rid = (Integer) drawable;
                    // Resource id 0 yields null, the same as a null drawable argument.
                    return (rid == 0)
                            ? null
                            : view.getResources().getDrawable(rid);
                } else if (drawable instanceof Drawable) {
                    d = (Drawable) drawable;
                } else if (drawable instanceof Bitmap) {
                    Bitmap bmp = (Bitmap) drawable;
                    d = new BitmapDrawable(view.getResources(), bmp);
                }
            } catch (Throwable e) {
                Log.e("", "KMView.getViewDrawable(.., ..) failed for %s", e.toString());
            }
        }
        return d;
    }

    public static void setViewContent(ImageView view, Object content) {
        if (view == null) {
        } else if (content == null) {
            view.setImageDrawable(null);
        } else {
            try {
                // Content types other than Integer, Drawable and Bitmap leave the image unchanged;
                // only null and id 0 clear it.
                if (content instanceof Integer) {
                    int rid = (Integer) content;
                    if (rid == 0) {
                        view.setImageDrawable(null);
                    } else if (view != null) {
                        view.setImageResource(rid);
                    }
                } else if (content instanceof Drawable) {
                    view.setImageDrawable((Drawable) content);
                } else if (content instanceof Bitmap) {
                    view.setImageBitmap((Bitmap) content);
                }
            } catch (Throwable e) {
                Log.e("", "KMView.setViewContent(ImageView, ..) failed for %s", e.toString());
            }
        }
    }

    public static void setViewContent(TextView view, Object content) {
        if (view == null) {
        } else if (content == null) {
            view.setText("");
        } else {
            try {
                if (content instanceof Integer) {
                    int rid = (Integer) content;
                    if (rid == 0) {
                        view.setText("");
                    } else if (view != null) {
                        // setText(int) looks the id up as a string resource, so any nonzero
                        // Integer is treated as a resource id and never printed as a number; a bad
                        // id is caught and logged below.
                        view.setText(rid);
                    }
                } else if (content instanceof CharSequence) {             // 字符串
                    view.setText((CharSequence) content);
                } else {                                            // 其他对象直接toString
                    view.setText(content.toString());
                }
            } catch (Throwable e) {
                Log.e("", "KMView.setViewContent(TextView, ..) failed for %s", e.toString());
            }
        }
    }

    public static void setViewContent(TextView view, Object content, Object icon) {
        setViewContent(view, content, icon, null, null, null);
    }

    /**
     * Text is set before the icons, and a null icon argument clears the drawable on that side.
     */
    public static void setViewContent(TextView view, Object content, Object drawableLeft, Object drawableTop, Object drawableRight, Object drawableBottom) {
        if (view != null) {
            setViewContent(view, content);                                                              // 设置文本(无论文本是否为0)
            setTextViewIcon(view, drawableLeft, drawableTop, drawableRight, drawableBottom);            // 设置图标
        }
    }

    public static void setTextViewIcon(TextView view, Object icon) {
        // Only the left drawable is set; top, right and bottom are cleared to null.
        setTextViewIcon(view, icon, null, null, null);
    }

    public static void setTextViewIcon(TextView view, Object drawableLeft, Object drawableTop, Object drawableRight, Object drawableBottom) {
        if (view != null) {
            // Each drawable gets its intrinsic size as bounds, so no separate setBounds call is
            // needed.
            view.setCompoundDrawablesWithIntrinsicBounds(getDrawable(view, drawableLeft), getDrawable(view, drawableTop), getDrawable(view, drawableRight), getDrawable(view, drawableBottom));
        }
    }

    public static void setTextViewMarquee(TextView view, int repeat) {
        if (view != null) {
            view.setSingleLine(true);                           // 必须设置单行
            view.setEllipsize(TextUtils.TruncateAt.MARQUEE);    // 开启跑马灯效果
            view.setMarqueeRepeatLimit(repeat);                 // 跑的次数，越大跑的越多
            // A marquee scrolls only while the TextView is selected or focused, so selecting it
            // starts the scroll without giving it focus.
            view.setSelected(true);
        }
    }

    public static void setTextViewMarquee(TextView view) {
        setTextViewMarquee(view, -1);                           // -1 表示无限循环
    }
}
