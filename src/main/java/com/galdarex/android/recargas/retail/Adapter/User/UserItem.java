/*
 * Wraps a User as one node of a tree, with a link up to its parent and down to its children, plus
 * its depth and its expanded and selected states.
 */
package com.galdarex.android.recargas.retail.Adapter.User;

import com.galdarex.android.recargas.retail.Entity.User;

import java.util.ArrayList;
import java.util.List;

/**
 * One user in UserActivity's tree, with its place in it. A leaf has no children.
 */
public class UserItem {

    private User user;
    /**
     * Depth in the tree, set by whoever builds it; it stays 0 until set.
     */
    private int level;
    private boolean expand;
    private boolean selected;
    /**
     * Null for a root node.
     */
    private UserItem parent;
    /**
     * Starts as an empty list, so a node counts as a leaf until children are added or set.
     */
    private List<UserItem> children = new ArrayList<>();

    public UserItem(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public UserItem getParent() {
        return parent;
    }

    public void setParent(UserItem parent) {
        this.parent = parent;
    }

    public List<UserItem> getChildren() {
        return children;
    }

    public void setChildren(List<UserItem> children) {
        this.children = children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }
}
