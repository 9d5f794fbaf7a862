/*
 * Settings of BOM replacement.
 */
package kd.mmc.fmm.business.bom;

public class BomReplaceUtils {

    /**
     * The advanced-replace switch: the system property fmm.advanceReplace, off unless it is
     * "true". Read on each call.
     */
    public static boolean isAdvanceReplace() {
        return Boolean.getBoolean("fmm.advanceReplace");
    }
}
