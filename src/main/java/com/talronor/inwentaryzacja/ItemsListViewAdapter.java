/*
 * Binds Items to a ListView, filters them by a case-insensitive substring of their id, and gives
 * each row a popup menu. It keeps two lists: items is the full list that the filter reads, and
 * filtereditems is the list that getCount, getItem and getView show, replaced whenever the filter
 * publishes. Popup actions and the row icons call back into the hosting ItemsListActivity, so the
 * context passed in must be that activity. Row icons combine the ListView's checked state with the
 * host's CountSelected.
 */
package com.talronor.inwentaryzacja;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemsListViewAdapter extends ArrayAdapter<Item> {
    private int layoutResourceId;
    private Context context;
    private ArrayList<Item> items = new ArrayList<Item>();
    private ListView listView;

    /**
     * Starts as the same list object as items, so until a filter result is published, a change to
     * one is seen in both.
     */
    private ArrayList<Item> filtereditems = new ArrayList<Item>();
    private ItemFilter itemFilter;

    /**
     * One listener is shared by every row's "more" button. The position is looked up from the
     * ListView when clicked, so a recycled row reports the row it currently shows.
     */
    private View.OnClickListener mMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final int position = listView.getPositionForView(v);

            PopupMenu popup = new PopupMenu(context, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_items_list_popup, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        // Edit and add-quantity both go to editItemEditByAction and differ only by
                        // the code "EDT" or "ADQ"; delete goes to delItem.
                        case R.id.ux_menu_items_list_popup_edit_item:
                            ((ItemsListActivity) context).editItemEditByAction(position, "EDT");
                            return true;
                        case R.id.ux_menu_items_list_popup_delete_item:
                            ((ItemsListActivity) context).delItem(position);
                            return true;
                        case R.id.ux_menu_items_list_popup_add_quantity:
                            ((ItemsListActivity) context).editItemEditByAction(position, "ADQ");
                            return true;
                    }
                    // Menu ids not listed above are also reported as handled.
                    return true;
                }
            });

            popup.show();

        }
    };

    public ItemsListViewAdapter(Context context, int layoutResourceId, ArrayList<Item> objects, ListView listView) {
        super(context, layoutResourceId, objects);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.items = objects;
        this.listView = listView;

        this.filtereditems = objects;

        // Creates the filter eagerly; later getFilter calls return this same instance.
        getFilter();
    }

    @Override
    public int getCount() {
        return filtereditems.size();
    }

    @Override
    public Item getItem(int position) {
        return filtereditems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the shown list, so it changes when the filter changes.
        return position;
    }

    /**
     * Removes only from the shown list, which is the same object as items while no filter has been
     * published. It does not call notifyDataSetChanged, so the caller must refresh the list.
     */
    public void removeItem(Item delitem){
        filtereditems.remove(delitem);
    }

    /**
     * Uses the view-holder pattern: a new row inflates the layout, caches its child views in a
     * RecordHolder stored as the tag, and wires the more button. A recycled row reads the holder
     * back from its tag.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RecordHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder = new RecordHolder();

            holder.id = convertView.findViewById(R.id.ux_items_list_rowGrid_id);
            holder.description = convertView.findViewById(R.id.ux_items_list_rowGrid_description);
            holder.quantity = convertView.findViewById(R.id.ux_items_list_rowGrid_quantity);
            ImageView btnOptions = convertView.findViewById(R.id.ux_files_list_rowList_more);
            btnOptions.setOnClickListener(mMoreClickListener);

            if (row == null) {
                holder.image = convertView.findViewById(R.id.ux_files_list_rowList_image);
            } else {
                if (listView.isItemChecked(position)) {
                    holder.image.setImageResource(R.drawable.ic_check);
                } else {
                    holder.image = convertView.findViewById(R.id.ux_files_list_rowList_image);
                }
            }
            convertView.setTag(holder);
        } else {
            holder = (RecordHolder) convertView.getTag();
        }

        Item item = getItem(position);
        holder.id.setText(item.id);
        holder.quantity.setText(Double.toString(item.quantity));
        holder.description.setText(item.description);

        // A checked row shows ic_check. An unchecked row shows ic_check_out while any row is
        // selected, and ic_cube when nothing is selected; for example, with 2 rows selected, every
        // other row shows ic_check_out.
        if (listView.isItemChecked(position)) {
            holder.image.setImageResource(R.drawable.ic_check);
        } else if (((ItemsListActivity) context).CountSelected() > 0) {
            holder.image.setImageResource(R.drawable.ic_check_out);
        } else {
            holder.image.setImageResource(R.drawable.ic_cube);
        }

        return convertView;
    }
    /**
     * Child views of one row, cached so that binding does not repeat the findViewById lookups.
     */
    static class RecordHolder {
        TextView id;
        TextView description;
        TextView quantity;
        ImageView image;
    }

    @Override
    public Filter getFilter()
    {
        if (itemFilter == null)
        {
            itemFilter = new ItemFilter();
        }
        return itemFilter;
    }

    private class ItemFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() > 0)
            {
                ArrayList<Item> filterList = new ArrayList<Item>();
                for (int i = 0; i < items.size(); i++)
                {
                    if ( (items.get(i).id.toLowerCase()).contains(constraint.toString().toLowerCase()) )
                    {
                        filterList.add(items.get(i));
                    }
                }
                result.count = filterList.size();
                result.values = filterList;
            }
            else
            {
                result.count = items.size();
                result.values = items;
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filtereditems = (ArrayList<Item>)results.values;
            notifyDataSetChanged();
        }
    }
}
