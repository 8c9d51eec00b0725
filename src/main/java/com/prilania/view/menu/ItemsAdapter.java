/*
 * Adapts a list of ItemBase entries for an AdapterView. Each position's view comes from the item's
 * own getView, and view types are assigned per concrete class, so recycled views are offered only
 * to items of the same class. Each constructor builds the type map once through prepareItemType,
 * from the list as it is at that time.
 */
package com.prilania.view.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An easy ListAdapter for {@link ItemBase}.
 * Usage:
 * ItemsAdapter(new Iterable<ItemBase>() {
 *  //...
 * }
 * ItemsAdapter(new List<ItemBase>() {
 *     //...
 * }
 */
@SuppressWarnings("WeakerAccess")
public class ItemsAdapter extends BaseAdapter {

    protected Map<Class<?>, Integer> itemType;
    protected final List<ItemBase> itemList;

    public ItemsAdapter(List<ItemBase> itemList){
        // A supplied list is kept, not copied, so later changes through getItemList are seen by
        // getCount and getView.
        this.itemList = (itemList == null) ? new ArrayList<ItemBase>()
                : itemList;
        prepareItemType();
    }

    /**
     * Create {@link ItemsAdapter} from an iterable.
     * Not {@link ItemBase} instance will be ignored. null is allowed.
     */
    public <T> ItemsAdapter(Iterable<T> itemList){
        this.itemList = new ArrayList<>();

        if (itemList != null){
            // noinspection Convert2streamapi
            for (T item : itemList){
                // Nulls are kept as placeholders so positions line up with the source, and getView
                // shows an empty View for them.
                if (item == null)
                    this.itemList.add(null);
                else if (item instanceof ItemBase){
                    this.itemList.add((ItemBase)item);
                }
            }
        }

        prepareItemType();
    }

    public List<ItemBase> getItemList(){
        return this.itemList;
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
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // At least 1 is returned, since an empty list gives an empty map.
        return Math.max(1, itemType.size());
    }

    @Override
    public int getItemViewType(int position) {
        Object item = this.getItem(position);
        Class<?> itemClass = item == null ? null : item.getClass();
        // Classes absent from the map, such as classes first added after construction, fall back
        // to type 0.
        return (itemType.containsKey(itemClass)) ? itemType.get(itemClass) : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null entry gets an empty view; other entries build their own view.
        ItemBase item = itemList.get(position);
        if (item == null)
            return (convertView != null) ? convertView : new View(parent.getContext());
        return item.getView(position, convertView, parent);
    }

    protected void prepareItemType(){
        itemType = new HashMap<>();
        for (ItemBase item : itemList){
            Class<?> itemClass = item == null ? null : item.getClass();
            if (!itemType.containsKey(itemClass)){
                // Types are numbered in order of first appearance. For example, items of classes
                // A, B, A, null give A=0, B=1, null=2, so null entries get their own type.
                itemType.put(itemClass, itemType.size());
            }
        }
    }
}
