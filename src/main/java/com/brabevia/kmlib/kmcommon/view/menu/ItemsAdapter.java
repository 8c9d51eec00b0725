/*
 * Adapts a list of ItemBase entries for a list view, where each entry builds its own row and null
 * entries become empty views. View types are assigned per concrete class, so a recycled view is
 * offered only to an item of the same class. prepareItemType runs once in each constructor.
 * Classes added later through getItemList get no type of their own and fall back to type 0.
 */
package com.brabevia.kmlib.kmcommon.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * アイテムのリスト管理用アダプターです.
 */
public class ItemsAdapter extends BaseAdapter {
    protected final List<ItemBase> itemList;

    /**
     * Maps each class to a type index in order of first appearance, with null as the key for null
     * entries. For example, [ItemTitleBar, ItemNameValue, null, ItemNameValue] gives ItemTitleBar
     * 0, ItemNameValue 1 and null 2, so getViewTypeCount returns 3.
     */
    protected Map<Class<?>, Integer> itemType;

    /**
     * アイテムのリスト管理用アダプターです.
     *
     * @param itemList アイテムのリスト
     */
    public ItemsAdapter(List<ItemBase> itemList) {
        // The given list is kept as is, not copied, so later edits by the caller show in the
        // adapter.
        this.itemList = itemList != null ? itemList : new ArrayList<ItemBase>();
        prepareItemType();
    }

    /**
     * アイテムのリスト管理用アダプターです.
     *
     * @param itemList アイテムのリスト
     */
    public <T> ItemsAdapter(Iterable<T> itemList) {
        // This constructor copies into a new list, keeping nulls as null entries and dropping
        // elements that are not ItemBase.
        this.itemList = new ArrayList<>();
        if (itemList != null) {
            for (T item : itemList) {
                if (item == null) {
                    this.itemList.add(null);
                    continue;
                }

                if (item instanceof ItemBase) {
                    this.itemList.add((ItemBase) item);
                }
            }
        }
        prepareItemType();
    }

    /**
     * アイテムリストを取得します.
     *
     * @return アイテムリスト
     */
    public List<ItemBase> getItemList() {
        return itemList;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable across insertions or removals.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // An empty list yields an empty map, and the max keeps the count at least 1.
        return Math.max(1, itemType.size());
    }

    @Override
    public int getItemViewType(int position) {
        Class<?> itemClass = getItem(position) == null ? null : getItem(position).getClass();
        // An unmapped class shares type 0 with the first class seen, so it may receive that
        // class's recycled views.
        return (itemType.containsKey(itemClass)) ? itemType.get(itemClass) : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null entry gets an empty view; other entries build their own view.
        ItemBase item = itemList.get(position);
        if (item == null)
            return (convertView != null) ? convertView : new View(parent.getContext());
        // This may return null when the item's initView cannot find its views.
        return item.getView(position, convertView, parent);
    }

    protected void prepareItemType() {
        itemType = new HashMap<>();

        for (ItemBase item : itemList) {
            Class<?> t = item == null ? null : item.getClass();
            if (!itemType.containsKey(t)) {
                itemType.put(t, itemType.size());
            }
        }
    }
}
