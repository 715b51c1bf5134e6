package com.renrilor.south.florida.mobile.campuslife.dialogs.model;

/**
 * One choice of a filter sheet: its id, its icons (normal and selected), its name and an optional
 * decorator text ("None" for none).
 */
public class FilterItem {

    private int id;
    private int selectedIconRes;
    private int iconRes;
    private String name;
    private String decorator;

    /**
     * The selected icon comes before the normal one; swapping them shows the wrong icon on
     * selection.
     */
    public FilterItem(int id, int selectedIconRes, int iconRes, String name, String decorator) {
        this.id = id;
        this.selectedIconRes = selectedIconRes;
        this.iconRes = iconRes;
        this.name = name;
        this.decorator = decorator;
    }

    public int getId() {
        return id;
    }

    /**
     * The id and name can change after creation; the icons and decorator cannot.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getSelectedIconRes() {
        return selectedIconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDecorator() {
        return decorator;
    }
}
