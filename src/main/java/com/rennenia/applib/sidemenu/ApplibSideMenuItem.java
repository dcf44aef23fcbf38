/*
 * Holds the display state of one side-menu row: icon, text, text colour and whether a divider
 * shows below it. Both constructors are private, so instances come only from Builder.build(). The
 * adapter reads the fields directly when it binds a row, so changes made through the setters show
 * up on the next redraw.
 */
package com.rennenia.applib.sidemenu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ApplibSideMenuItem {
	/**
	 * These fields are package-private because the adapter reads them directly instead of using
	 * the getters.
	 */
	Drawable itemIcon;
	CharSequence itemText;
	int itemTextColor;
	boolean itemHasSeparatorBelow;

	private ApplibSideMenuItem() {

	}

	private ApplibSideMenuItem(Drawable iconRes, CharSequence text, int textColor, boolean hasBottomSeparator) {
		this.itemIcon = iconRes;
		this.itemText = text;
		this.itemHasSeparatorBelow = hasBottomSeparator;
		this.itemTextColor = textColor;

	}

	public boolean isItemHasSeparatorBelow() {
		return itemHasSeparatorBelow;
	}

	public void setItemHasSeparatorBelow(boolean itemHasSeparatorBelow) {
		this.itemHasSeparatorBelow = itemHasSeparatorBelow;
	}

	public int getItemTextColor() {
		return itemTextColor;
	}

	public void setItemTextColor(int itemTextColor) {
		this.itemTextColor = itemTextColor;
	}

	public CharSequence getItemText() {
		return itemText;
	}

	public void setItemText(CharSequence itemText) {
		this.itemText = itemText;
	}

	public Drawable getItemIcon() {
		return itemIcon;
	}

	public void setItemIcon(Drawable itemIconRes) {
		this.itemIcon = itemIconRes;
	}

	public static class Builder {
		/**
		 * This is the text colour when setTextColor is never called. Its top byte, FF, makes it
		 * fully opaque.
		 */
		private int textColor = 0xFF212121;

		private Drawable icon;
		private CharSequence text;

		private boolean hasSeparator;

		public Builder(Drawable iconRes, CharSequence itemText) {
			this.icon = iconRes;
			this.text = itemText;
		}

		/**
		 * Both resources are resolved right away, and a missing ID throws here rather than at
		 * build time.
		 */
		public Builder(Context context, int iconResDrawable, int textResString) {
			this.icon = context.getResources().getDrawable(iconResDrawable);
			this.text = context.getResources().getString(textResString);
		}

		public Builder setHasSeparatorBelow(boolean hasBottomSeparator) {
			this.hasSeparator = hasBottomSeparator;
			return this;
		}

		/**
		 * The icon must not be null. SRC_IN keeps the icon's alpha shape and fills it with the
		 * given colour.
		 */
		public Builder setIconColorFilter(int colorFilter) {
			// mutate() keeps the tint from reaching other users of the same drawable resource; any
			// other holder of this same instance still sees it.
			icon.mutate().setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);

			return this;
		}

		public Builder setTextColor(int textColor) {
			this.textColor = textColor;
			return this;
		}

		/**
		 * Every item built from the same Builder shares one Drawable, so a later
		 * setIconColorFilter call also recolours items built earlier.
		 */
		public ApplibSideMenuItem build() {
			return new ApplibSideMenuItem(this.icon, this.text, this.textColor, this.hasSeparator);
		}

	}

}
