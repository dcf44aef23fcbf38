/*
 * Feeds a list-style side menu from a key-sorted SparseArray of items, where each key is the
 * item's menu ID. A list position is turned into a key with keyAt, and that key is both the row ID
 * and the value passed on click. getView reuses recycled rows through a ViewHolder and binds each
 * row's text, colour, icon and divider. Tapping a row's text calls onItemSideMenuClicked with the
 * menu ID. addMenuItem and removeMenuItem change the array and then redraw the list.
 */
package com.rennenia.applib.sidemenu;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennenia.applib.R;

public class ApplibSideMenuAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The constructor stores the caller's array itself, so changes made through either side are
	 * shared, but the list redraws only after notifyDataSetChanged.
	 */
	private SparseArray<ApplibSideMenuItem> items;

	public ApplibSideMenuAdapter(Activity activity, SparseArray<ApplibSideMenuItem> menuItems) {
		this.mInflater = activity.getLayoutInflater();
		this.items = menuItems;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ApplibSideMenuItem getItem(int position) {
		// Positions follow ascending key order, not insertion order. For example, with keys 5, 2
		// and 9, position 1 gives key 5.
		return items.get(items.keyAt(position));
	}

	@Override
	public long getItemId(int position) {
		return items.keyAt(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A row is inflated and its views looked up only once, then cached in the tag. A recycled
		// row takes its holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.applib_sidemenu_item, parent, false);

			holder.text = convertView.findViewById(R.id.menu_elem_tv);
			holder.divider = convertView.findViewById(R.id.menu_elem_divider_layout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ApplibSideMenuItem itemToFill = getItem(position);

		holder.divider.setVisibility(itemToFill.itemHasSeparatorBelow ? View.VISIBLE : View.GONE);
		holder.text.setText(itemToFill.itemText);
		holder.text.setTextColor(itemToFill.itemTextColor);

		holder.text.setCompoundDrawablesWithIntrinsicBounds(itemToFill.itemIcon, null, null, null);

		// A new listener is set on every bind, so a recycled row reports the ID of the item it now
		// shows rather than the one it showed before.
		holder.text.setOnClickListener(new OnMenuItemClickListener((int) getItemId(position)));

		return convertView;
	}

	private class ViewHolder {
		View divider;
		TextView text;
	}

	private class OnMenuItemClickListener implements View.OnClickListener {
		private int menuId = -1;

		OnMenuItemClickListener(int menuItemId) {
			this.menuId = menuItemId;
		}

		@Override
		public void onClick(View view) {
			onItemSideMenuClicked(menuId);
		}

	}

	public void removeMenuItem(int menuID) {
		items.remove(menuID);
		// Without this call the list keeps showing the old rows.
		notifyDataSetChanged();
	}

	public void addMenuItem(int menuID, ApplibSideMenuItem item) {
		items.put(menuID, item);
		notifyDataSetChanged();
	}

	/**
	 * An empty hook, called with the tapped item's menu ID; a subclass overrides it to react to
	 * taps.
	 */
	public void onItemSideMenuClicked(int itemID) {
		;
	}

}
