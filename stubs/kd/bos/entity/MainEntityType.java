/*
 * Stand-in for the host platform: a bill's entity type, holding the caption of each of its fields
 * and entries.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, String> captions = new HashMap<>(16);

    public MainEntityType(String name) {
        super(name);
    }

    public void setCaption(String key, String caption) {
        captions.put(key, caption);
    }

    /**
     * Null for a key that the type does not hold.
     */
    public String getCaption(String key) {
        return captions.get(key);
    }
}
