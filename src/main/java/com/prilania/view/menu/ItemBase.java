/*
 * Base for list and menu entries. getView asks the subclass's initView for a view, tags it with
 * this item and lets postInitView wire clicks, which by default routes taps to this item's
 * onClick. getViewAndAdd and refreshView build on the same initView hook.
 */
package com.prilania.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class ItemBase implements View.OnClickListener {

    /**
     * 取得此 ItemBase 应该显示的视图。 此函数不应该将视图添加到 父对象中
     */
    public View getView(int position, View convertView, ViewGroup parent){
        View view = initView(convertView, parent);
        if (view != null){
            // The tag lets code that holds only the view find its item again.
            view.setTag(this);
            postInitView(view);
        }

        return view;
    }

    /**
     * 取得此 ItemBase 应该显示的视图。 此函数不应该将视图添加到 父对象中
     */
    public View getView(ViewGroup parent){
        return getView(0, null, parent);
    }

    /**
     * 将视图添加到父对象，并返回视图对象。 无法创建或参数错误，返回 null。
     */
    public View getViewAndAdd(ViewGroup parent){
        View view = null;
        if (parent != null) {
            view = getView(parent);
            if (view != null) {
                parent.addView(view);
            }
        }

        return view;
    }

    /**
     * 刷新指定的视图
     *
     * @return 返回视图是否符合预期结果
     * */
    public boolean refreshView(View view){
        boolean result = false;
        if (view != null){
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup){
                // Rebinds in place using the view's current parent, but the tag and click listener
                // are not set again here. A view without a ViewGroup parent returns false.
                result = initView(view, (ViewGroup)parent) != null;
            }
        }
        return result;
    }

    protected abstract View initView(View convertView, ViewGroup parent);

    protected void postInitView(View view){
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Do Nothing;
    }
}
