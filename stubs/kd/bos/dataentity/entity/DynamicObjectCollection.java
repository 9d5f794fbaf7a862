/*
 * Stand-in for the host platform: the entry rows of a bill, or rows that belong to no bill.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final Object parent;

    /**
     * A null parent makes rows that belong to no bill.
     */
    public DynamicObjectCollection(Object parent) {
        this.parent = parent;
    }

    public Object getParent() {
        return parent;
    }
}
