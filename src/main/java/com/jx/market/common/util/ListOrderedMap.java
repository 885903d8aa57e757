/*
 * Keeps AppItem values in a HashMap keyed by string and serves reads by position from a list
 * sorted by ascending mWeight, which is rebuilt only when needed. put and remove mark the sorted
 * list stale, and the next getValue(int) rebuilds it before indexing. Every method locks on the
 * map object, so writes and the rebuild cannot interleave.
 */
package com.jx.market.common.util;

import com.jx.market.common.entity.AppItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 按权重排序取值的同步Map
 * 
 */
public class ListOrderedMap {

    /**
     * Holds the entries and is also the lock object that every method synchronizes on.
     */
    private HashMap<String, AppItem> map;//键值对

    /**
     * Snapshot of the map's values sorted by weight; it stays null until the first positional
     * read.
     */
    private ArrayList<AppItem> list;//顺序列表

    /**
     * Set false by put and remove, and set true only by refresh once the list matches the map
     * again.
     */
    private boolean isRefreshed;//是否刷新

    public ListOrderedMap() {
        super();
        map = new HashMap<String, AppItem>();
    }
    
    /**
     * 添加数据
     * @param key
     * @param value
     * @return
     */
    public AppItem put(final String key, final AppItem value) {
        synchronized (map) {
            this.isRefreshed = false;
            return map.put(key, value);
        }
    }

    /**
     * 移除数据
     * @param key
     * @return
     */
    public AppItem remove(final String key) {
        synchronized (map) {
            this.isRefreshed = false;
            return map.remove(key);
        }
    }

    /**
     * 移除所有
     */
    public void clear() {
        synchronized (map) {
            map.clear();
            if (list != null) {
                list.clear();
            }
        }
    }

    /**
     * 获取指定顺序的数据
     * @param position
     * @return
     */
    public AppItem getValue(final int position) {
        synchronized (map) {
            // HashMap.values never returns null, so one refresh sets the flag and the loop ends
            // after a single pass.
            while (!this.isRefreshed) {
                refresh();
            }
            // Indexes the ascending-weight order: weights 5, 2, 9 sort to 2, 5, 9, so position 0
            // returns the weight-2 item; an out-of-range position throws
            // IndexOutOfBoundsException.
            return list.get(position);
        }
    }

    /**
     * 刷新数据
     */
    private void refresh() {
        synchronized (map) {
            final Collection<AppItem> values = map.values();
            if (values == null) {
                return;
            }
            // Copies the map's live values view so the sort reorders only the new list.
            final ArrayList<AppItem> tmpList = new ArrayList<AppItem>(values);
            Collections.sort(tmpList, mSortComparator);
            this.list = tmpList;
            this.isRefreshed = true;
        }
    }

    /**
     * 获取指定key的数据
     * @param key
     * @return
     */
    public AppItem getValue(final String key) {
        synchronized (map) {
            return map.get(key);
        }
    }

    // 自定义的排序器
    private Comparator<AppItem> mSortComparator = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem lhs, AppItem rhs) {
            // Negative when lhs is lighter, so lower weights sort first.
            return lhs.mWeight - rhs.mWeight;
        }
    };

    /**
     * 获取数据数量
     * @return
     */
    public int size() {
        synchronized (map) {
            return map == null ? 0 : map.size();
        }
    }
}
