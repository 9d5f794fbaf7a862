/*
 * Plays the host's part in saving two BOM bills: builds the bill's entity type, lets the BOM
 * replacement validator name its fields, hands over one valid bill and one faulty bill, validates
 * them and prints each bill's messages. Run with -Dfmm.advanceReplace=true for the advanced rules.
 */
package kd.mmc.fmm.example;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.ValidateContext;
import kd.mmc.fmm.business.replace.AbstractBomReplacementSaveValidator;

public class BomSaveExample {
    private static final DynamicObjectType ENTRY_TYPE = new DynamicObjectType("entry");

    public static void main(String[] args) {
        MainEntityType bomType = new MainEntityType("bom");
        String[][] captions = {{"entry", "组件"}, {"entryreplacegroup", "替代组"}, {"entrymaterial", "组件编码"},
                {"entryauxproperty", "辅助属性"}, {"entryversion", "版本"}, {"entrytype", "组件类型"},
                {"entryisreplace", "替换件"}, {"entryisreplaceplanmm", "主选件"}, {"reppriority", "优先级"},
                {"entryreplacemethod", "替换方式"}, {"entryreplacestra", "替代策略"}, {"entrybyratio", "按比例替代"},
                {"entryreplaceratio", "替代比例"}, {"entrygrouprepclass", "成套替代"}, {"entrykittingrepclass", "套件替代"},
                {"entryrepbynum", "按数量替代"}, {"entrymaterialattr", "物料属性"}};
        for (String[] caption : captions) {
            bomType.setCaption(caption[0], caption[1]);
        }

        AbstractBomReplacementSaveValidator validator = new AbstractBomReplacementSaveValidator();
        validator.setValidateContext(new ValidateContext(bomType));
        System.out.println("Fields to load: " + validator.preparePropertys());

        DynamicObject validBill = new DynamicObject(bomType);
        addRow(validBill, "G1", 101L, 1, true, false, "A");
        addRow(validBill, "G1", 102L, 2, false, true, "A");

        DynamicObject faultyBill = new DynamicObject(bomType);
        addRow(faultyBill, "G1", 101L, 1, true, false, "A");
        addRow(faultyBill, "G1", 102L, 2, false, true, "A");
        // The same material again, of type B and with another method.
        addRow(faultyBill, "G1", 102L, 2, false, true, "B").set("entrytype", "B");
        // A group with a single row, which is neither main material nor replacement part.
        addRow(faultyBill, "G2", 103L, 1, false, false, "A");

        ExtendedDataEntity[] bills = {new ExtendedDataEntity(validBill), new ExtendedDataEntity(faultyBill)};
        validator.setDataEntities(bills);
        validator.validate();

        for (int i = 0; i < bills.length; i++) {
            List<String> messages = validator.getErrorMessages(bills[i]);
            System.out.println("Bill " + (i + 1) + (messages.isEmpty() ? ": passed" : ":"));
            for (String message : messages) {
                System.out.println("  " + message);
            }
        }
    }

    private static DynamicObject addRow(DynamicObject bill, String group, long materialId, int priority,
                                        boolean mainMaterial, boolean replacementPart, String method) {
        DynamicObject row = new DynamicObject(ENTRY_TYPE);
        row.set("entryreplacegroup", group);
        row.set("entrymaterialid_id", materialId);
        row.set("reppriority", priority);
        row.set("entryisreplaceplanmm", mainMaterial);
        row.set("entryisreplace", replacementPart);
        row.set("entryreplacemethod", method);
        bill.getDynamicObjectCollection("entry").add(row);
        return row;
    }
}
