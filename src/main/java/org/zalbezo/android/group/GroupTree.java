/*
 * A mutable node of the group tree: its id, name, path, depth level, parent id and child nodes,
 * with a running sum. Children and sum are set up when the node is created, so a node made by
 * either constructor can take children and amounts at once.
 */
package org.zalbezo.android.group;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One group (category) in the tree built by Group.getTree. count is the number of its
 * transactions (after getTree, of its whole subtree); sum is used by the pie chart.
 */
public class GroupTree {

    private Long _id;
    private String name;
    private String path;
    private int level;
    private int count;
    private Long parent_id;
    /**
     * Starts as an empty list so nodes can be appended straight away; setChildren swaps in another
     * list.
     */
    private List<GroupTree> children = new ArrayList<GroupTree>();
    /**
     * Starts at zero rather than null, so amounts can be added to it without a check; neither
     * constructor sets it.
     */
    private BigDecimal sum = BigDecimal.ZERO;

    public GroupTree() {
    }

    public GroupTree(Long id, String name, String path, int level, int count, Long parentId) {
        this._id = id;
        this.name = name;
        this.path = path;
        this.level = level;
        this.count = count;
        this.parent_id = parentId;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Long getParent_id() {
        return parent_id;
    }

    /**
     * Returns the list itself, not a copy, so adding to it changes this node.
     */
    public List<GroupTree> getChildren() {
        return children;
    }

    public void setChildren(List<GroupTree> children) {
        this.children = children;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }
}
