/*
 * Looks up the captions that the validators' messages use to name fields and entries.
 */
package kd.mmc.fmm.common.util;

import kd.bos.entity.MainEntityType;

public class CaptionUtils {

    /**
     * The caption of the field or entry in the bill's entity type, or the key itself when the type
     * holds no caption for it.
     */
    public static String getFieldCaption(MainEntityType entityType, String fieldKey) {
        String caption = entityType.getCaption(fieldKey);
        return caption == null ? fieldKey : caption;
    }
}
