/*
 * List entry of kind 1 that extends MenuItem2 with child items and display state such as expanded,
 * depth and position. The children field is transient, so after default Java deserialization it is
 * null even though it is final.
 */
package com.renrilor.south.florida.mobile.campuslife.common.model;

import java.io.Serializable;
import java.util.List;

public class ListItem extends MenuItem2 implements Serializable {
    public final transient List<? extends MenuItem2> children;

    public ListItem(List<? extends MenuItem2> children) {
        super();
        this.children = children;
    }

    public boolean expanded;
    public int depth;
    public boolean pinned;
    public int position;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean hidden;

    /**
     * Starts as an empty string rather than null.
     */
    public String tag = "";

    @Override
    public int getKind() {
        return 1;
    }
}
