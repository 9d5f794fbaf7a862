/*
 * Checks each BOM entry row on save so that replacement rows are unique and allowed.
 * preparePropertys must run before onValidate, because it sets isEcoBom from the bill entity name
 * and requests the fields onValidate reads. onValidate groups rows by replacement group number in
 * the inherited uniqueInfoMap and reports a repeated material, aux property and version triple
 * within a group. It also rejects rows of type B and, on pdm_ecobom bills, rows whose mode is
 * neither A nor C. Every failure goes to the supplied consumer, so one row can yield several
 * messages.
 */
package kd.mmc.fmm.business.replace;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.fmm.common.util.CaptionUtils;

/**
 * 物料清单替代关系分录唯一性保存校验器
 */
public class AbstractBomReplacementSaveValidator extends AbstractReplacementSaveValidator {
    private static final String ENTRY_MODE = "entrymode";
    // 是否工程变更界面
    private boolean isEcoBom;
    @Override
    protected String getEntryKey() {
        return "entry";
    }

    @Override
    public Set<String> preparePropertys() {
        // For example, a bill named pdm_ecobom sets the flag true and also adds entrymode to the
        // loaded fields.
        isEcoBom = "pdm_ecobom".equals(this.getValidateContext().getBillEntityType().getName());
        Set<String> fieldKeys = super.preparePropertys();
        fieldKeys.add("entrytype");
        fieldKeys.add("entryversion_id");
        fieldKeys.add("entrymaterialid_id");
        fieldKeys.add("entryauxproperty_id");
        if (isEcoBom) {
            fieldKeys.add(ENTRY_MODE);
        }
        return fieldKeys;
    }

    @Override
    protected void onValidate(DynamicObject entryEntity, int index, Consumer<String> addErrorMessage) {
        String replacementGroupNo = entryEntity.getString("entryreplacegroup");
        long versionId = entryEntity.getLong("entryversion_id");
        long materialId = entryEntity.getLong("entrymaterialid_id");
        long auxAttrId = entryEntity.getLong("entryauxproperty_id");

        // Rows with an equal group number share one set, including rows whose group number is
        // null.
        Set<UniqueInfo> uniqueInfoSet =
                uniqueInfoMap.computeIfAbsent(replacementGroupNo, k -> new HashSet<>(16));
        // The first row of a triple is accepted and only later repeats are reported, each with its
        // own one-based row number, e.g. index 4 shows row 5.
        if (!uniqueInfoSet.add(new UniqueInfo(materialId, auxAttrId, versionId))) {
            // {0}分录第{1}行，“{2}等于{3}”时，“{4}”、“{5}”和“{6}”存在重复行。
            addErrorMessage.accept(
                    ResManager.loadKDString("{0}分录第{1}行，“{2}等于{3}”时，“{4}”、“{5}”和“{6}”存在重复行。",
                            "AbstractBomReplacementSaveValidator_03", "mmc-fmm-business",
                            new Object[]{CaptionUtils.getFieldCaption(billEntityType, entryKey), String.valueOf(index + 1),
                            CaptionUtils.getFieldCaption(billEntityType, "entryreplacegroup"), replacementGroupNo,
                            CaptionUtils.getFieldCaption(billEntityType, "entrymaterial"),
                            CaptionUtils.getFieldCaption(billEntityType, "entryauxproperty"),
                            CaptionUtils.getFieldCaption(billEntityType, "entryversion")}));
        }
        String componentType = entryEntity.getString("entrytype");
        // This check is independent of the duplicate check, so a duplicated row of type B gets two
        // messages.
        if ("B".equals(componentType)) {
            // {0}分录第{1}行，“{2}”等于“选项类”时，不允许进行替代（“{3}”不允许有值）。
            addErrorMessage.accept(
                    ResManager.loadKDString("{0}分录第{1}行，“{2}”等于“选项类”时，不允许进行替代（“{3}”不允许有值）。",
                            "AbstractBomReplacementSaveValidator_01", "mmc-fmm-business",
                            new Object[]{CaptionUtils.getFieldCaption(billEntityType, entryKey), String.valueOf(index + 1),
                            CaptionUtils.getFieldCaption(billEntityType, "entrytype"),
                            CaptionUtils.getFieldCaption(billEntityType, "entryreplacegroup")}));
        }
        if (isEcoBom) {
            String entryMode = entryEntity.getString(ENTRY_MODE);
            // A null mode fails both comparisons and is reported.
            if (!"A".equals(entryMode) && !"C".equals(entryMode)) {
                // {0}分录第{1}行，“{2}”不等于“新增”或者“变更后”时，不允许进行替代（“{3}”不允许有值）。
                addErrorMessage.accept(
                        ResManager.loadKDString("{0}分录第{1}行，“{2}”不等于“新增”或者“变更后”时，不允许进行替代（“{3}”不允许有值）。",
                                "AbstractBomReplacementSaveValidator_02", "mmc-fmm-business",
                                new Object[]{CaptionUtils.getFieldCaption(billEntityType, entryKey), String.valueOf(index + 1),
                                CaptionUtils.getFieldCaption(billEntityType, ENTRY_MODE),
                                CaptionUtils.getFieldCaption(billEntityType, "entryreplacegroup")}));
            }
        }
    }
}
