/*
 * Shows a list of checkable text items as a single-choice screen and reports the tapped row's
 * position. A caller builds a ShowParam, fills it through one of the setItems overloads, and
 * passes it to show(). show() parks it in a static field and starts this activity through
 * KMActivity.show. onCreate reads that field to build the adapter, set the title and pre-check the
 * default row. A tap posts onOK, which hands the checked position to onOk and finishes; the static
 * field is cleared only once the activity is finishing.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brabevia.kmlib.R;
import com.brabevia.kmlib.kmcommon.view.menu.CheckableText;
import com.brabevia.kmlib.kmcommon.view.menu.ItemBase;
import com.brabevia.kmlib.kmcommon.view.menu.ItemsAdapter;

import java.util.ArrayList;
import java.util.List;

public class KMSingleSelectActivity extends KMActivity implements AdapterView.OnItemClickListener
{
    // 设置显示参数
    public static class ShowParam
    {
        protected final Object viewTitle;               // 标题
        protected final int defSelected;                // 默认选中项
        protected List<ItemBase> itemDatas;             // 内容数据
        public ShowParam(Object viewTitle, int defSelected)
        {
            this.viewTitle = viewTitle;
            this.defSelected = defSelected;
        }
        public void setItems(int[] stringIds)
        {
            setItems(0, stringIds);
        }
        public void setItems(int imgRid, int[] stringIds)
        {
            List<ItemBase> itemDatas = new ArrayList<>();
            // A resource id of 0 means no icon, so every item then gets a null icon.
            Integer icon = (imgRid == 0) ? null : imgRid;
            for (int stringId : stringIds)
            {
                itemDatas.add(new CheckableText(icon, Integer.valueOf(stringId)));
            }
            setItems(itemDatas);
        }
        public void setItems(CharSequence[] items)
        {
            // The 0 is boxed to an Integer and passed on as the icon object, not as null.
            setItems(0, items);
        }
        public void setItems(Object icon, CharSequence[] items)
        {
            List<ItemBase> itemDatas = new ArrayList<>();
            for (CharSequence item : items)
            {
                itemDatas.add(new CheckableText(icon, item));
            }
            setItems(itemDatas);
        }
        /**
         * Keeps the caller's list reference as is, while the Iterable overload below copies the
         * items into a new ArrayList.
         */
        public void setItems(List<ItemBase> items) { this.itemDatas = items; }
        public void setItems(Iterable<CheckableText> items)
        {
            this.itemDatas = new ArrayList<>();
            for (CheckableText item : items)
            {
                this.itemDatas.add(item);
            }
        }
    }
    // 显示接口
    public static void show(Context context, ShowParam showParam, OnProgressListener listener)
    {
        // Null params, no items or an empty list make the call do nothing, so the activity is
        // never started without rows to show.
        if (showParam != null && showParam.itemDatas != null && showParam.itemDatas.size() > 0)
        {
            KMSingleSelectActivity.showParam = showParam;
            KMActivity.show(KMSingleSelectActivity.class, context,  listener);
        }
    }
    /**
     * Carries the request from show() to the instance created afterwards; only one request can be
     * pending, so a second show() before onCreate replaces the first.
     */
    private static ShowParam showParam;
    // private controls
    private ListView itemList;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 设置主布局
        this.setContentView(R.layout.activity_single_select);
        // 初始化Adapter
        this.initAdapter();
    }

    private void initAdapter()
    {
        this.itemList = (ListView)findViewById(R.id.lv_single_select);
        // Null when the activity is started without show(), or after a finishing instance has
        // cleared it; the list then stays empty.
        if (showParam != null)
        {
            ItemsAdapter itemAdapter = new ItemsAdapter(showParam.itemDatas);
            itemList.setAdapter(itemAdapter);
            itemList.setOnItemClickListener(this);
            super.setTitleText(showParam.viewTitle);
            // 设置选中状态
            if (showParam.defSelected >= 0 && showParam.defSelected < itemAdapter.getCount())
            {
                itemList.setItemChecked(showParam.defSelected, true);
                // Scrolls the list so the pre-checked row is in view.
                itemList.setSelection(showParam.defSelected);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Kept while the screen is only re-created, so the new instance shows the same list.
        if (isFinishing())
            showParam = null;
        super.onDestroy();
    }

    /**
     * Reports whatever position the ListView holds as checked at this moment, not the position
     * passed to the click callback.
     */
    private void onOK() { super.onOk(itemList.getCheckedItemPosition()); finish(); }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
    {
        // The result is sent 50 ms later through the list's message queue instead of from inside
        // the click callback.
        itemList.postDelayed(new Runnable() {
            @Override public void run() {
                onOK();
            }
        }, 50);
    }
}
