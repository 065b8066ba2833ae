package com.talranix.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that supports ListView/GridView
 * multiple choice mode
 */
public abstract class MultipleChoiceModeAdapter<T> extends ArrayAdapter<T> {
    /**
     * The selection flag of item i sits at index i. Only addAll(List) and clear() keep this list
     * in step with the items, so items added any other way get no flag.
     */
    private List<Boolean> isSelected = new ArrayList<Boolean>();

    public MultipleChoiceModeAdapter(Context context) {
        super(context, 0);
    }

    /**
     * add items, each one initially unchecked
     *
     * @param ones items to be added
     */
    public void addAll(List<T> ones) {
        if (ones != null && ones.size() > 0) {
            // This runs before super.addAll, so getCount() is still the old size. With 3 items and
            // 2 added, flags 3 and 4 are appended as false.
            for (int i = getCount(), size = getCount() + ones.size(); i < size; i++) {
                isSelected.add(i, false);
            }
        }
        super.addAll(ones);
    }

    /**
     * toggle item by the given position
     * if this item is previous checked , it should be unchecked now , and vice versa
     * @param position the item you want to toggle's position
     */
    public void toggle(int position) {
        // position must be below the number of flags; otherwise get throws
        // IndexOutOfBoundsException.
        boolean selected = isSelected.get(position);
        isSelected.set(position, !selected);
        this.notifyDataSetChanged();
    }

    /**
     * set all items checked
     * @return true if the selection state list exists
     */
    public boolean selectAll() {
        boolean flag = true;
        if (this.isSelected != null) {
            for (int i = 0; i < isSelected.size(); i++) {
                isSelected.set(i, flag);
            }
            this.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * set all items unchecked
     * @return true if the selection state list exists
     */
    public boolean unSelectAll() {
        boolean flag = false;
        if (this.isSelected != null) {
            for (int i = 0; i < isSelected.size(); i++) {
                isSelected.set(i, flag);
            }

            this.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Returns the live list, not a copy, so changes affect the adapter's selection.
     */
    public List<Boolean> getIsSelected() {
        return isSelected;
    }

    /**
     * return checked items
     * @return the checked items
     */
    public List getSelectItems() {
        // Items come back in adapter order.
        List selectItems = new ArrayList();
        for (int i = 0; i < isSelected.size(); i++) {
            if (isSelected.get(i)) {
                selectItems.add(getItem(i));
            }

        }
        return selectItems;
    }

    /**
     * clear/remove all items
     */
    @Override
    public void clear() {
        // Both lists are emptied together so flag indexes keep matching item indexes.
        isSelected.clear();
        super.clear();
    }
}
