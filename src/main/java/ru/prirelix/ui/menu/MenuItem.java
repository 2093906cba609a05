/*
 * Holds one drawer row as public fields that the menu code reads and, in the case of id, can
 * overwrite. type defaults to ACTIVITY, and textColorResId stays -1 unless the five-argument
 * constructor sets it.
 */
package ru.prirelix.ui.menu;

import ru.prirelix.api.domain.Banner;
import ru.prirelix.enu.MenuItemIdentifier;

public class MenuItem {
    public MenuItemIdentifier id;
    public String label;
    public int iconRes;
    public MenuItemType type = MenuItemType.ACTIVITY;
    public int newItems;
    public Banner banner;
    public int textColorResId = -1;

    /**
     * Banner rows leave id null, so LeftMenuFragment ignores clicks on them.
     */
    public MenuItem(Banner banner) {
        this.banner = banner;
        type = MenuItemType.BANNER;
    }

    public MenuItem(MenuItemIdentifier id, String label, int iconRes, MenuItemType type) {
        this.id = id;
        this.label = label;
        this.iconRes = iconRes;
        this.type = type;
        newItems = 0;
    }

    public MenuItem(MenuItemIdentifier id, String label, int iconRes, MenuItemType type, int textColorResId) {
        this(id, label, iconRes, type);
        this.textColorResId = textColorResId;
    }

    /**
     * This constructor is package-private. Rows built this way keep id and label null, so clicks
     * on them are also ignored.
     */
    MenuItem(MenuItemType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "MenuItem{" +
                "id=" + id +
                ", label='" + label + '\'' +
                ", iconRes=" + iconRes +
                ", type=" + type +
                ", newItems=" + newItems +
                ", banner=" + banner +
                '}';
    }
}
