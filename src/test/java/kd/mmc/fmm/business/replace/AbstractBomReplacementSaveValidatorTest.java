/*
 * Runs the BOM replacement validator as the host joins it: context set, preparePropertys(), bills
 * handed over, validate(), messages read per bill. No captions are set, so messages name the keys.
 */
package kd.mmc.fmm.business.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.ValidateContext;

/**
 * Each test builds bills with the helpers at the bottom, runs them through a fresh validator and
 * compares the message lists bill by bill, so a message landing on the wrong bill fails the
 * assertion as surely as a missing one.
 */
class AbstractBomReplacementSaveValidatorTest {
    /**
     * Shared by every test through validate() and bill(); a caption set on it would carry into
     * later tests and change their expected texts.
     */
    private static final MainEntityType BOM_TYPE = new MainEntityType("bom");
    private static final DynamicObjectType ENTRY_TYPE = new DynamicObjectType("entry");
    /**
     * The expected list of a passing bill; getErrorMessages returns an empty list for such a bill,
     * and List equality compares contents only.
     */
    private static final List<String> NONE = Collections.emptyList();

    /**
     * BomReplaceUtils reads the switch on each call, so a property left set by one test would turn
     * on the advanced rules in whatever test JUnit runs next.
     */
    @AfterEach
    void clearSetting() {
        System.clearProperty("fmm.advanceReplace");
    }

    @Test
    void preparePropertysListsReplacementAndBomFields() {
        // Material, version and auxiliary property appear under their _id keys, the same keys that
        // row() sets.
        List<String> fields = Arrays.asList("entrybyratio", "entryrepbynum", "entryisreplace", "entryreplacestra",
                "reppriority", "entryreplacegroup", "entryreplaceratio", "entrymaterialattr", "entrygrouprepclass",
                "entryreplacemethod", "entrykittingrepclass", "entryisreplaceplanmm", "entrytype", "entryversion_id",
                "entrymaterialid_id", "entryauxproperty_id");
        // Compared as sets, so the order in which the validator adds fields does not matter.
        assertEquals(new HashSet<>(fields), validator(BOM_TYPE).preparePropertys());
        List<String> ecoFields = new ArrayList<>(fields);
        ecoFields.add("entrymode");
        // The pdm_ecobom type adds only entrymode, the field the direct-call test sets on its
        // rows.
        assertEquals(new HashSet<>(ecoFields), validator(new MainEntityType("pdm_ecobom")).preparePropertys());
    }

    @Test
    void standardSaveReportsRowAndGroupFaultsOnTheirBillOnly() {
        // Two rows in G1, one main material at priority 1 and one replacement at priority 2; this
        // shape passes and recurs in most tests.
        DynamicObject validBill = bill(row("G1", 101L, 1, true, false), row("G1", 102L, 2, false, true));
        // Row 3 repeats material 102 in G1, and version and auxiliary property are unset on both
        // rows, so the whole triple repeats; its entrytype B gives the second message. Row 4 is
        // alone in G2 with neither flag, giving the three group messages.
        DynamicObject faultyBill = bill(row("G1", 101L, 1, true, false), row("G1", 102L, 2, false, true),
                row("G1", 102L, 2, false, true, "entrytype", "B"), row("G2", 103L, 1, false, false));
        // The expected order puts row messages before group messages, and the valid bill stays
        // empty.
        assertEquals(Arrays.asList(NONE, Arrays.asList(
                "entry分录第3行，“entryreplacegroup等于G1”时，“entrymaterial”、“entryauxproperty”和“entryversion”存在重复行。",
                "entry分录第3行，“entrytype”等于“选项类”时，不允许进行替代（“entryreplacegroup”不允许有值）。",
                "entry分录“entryreplacegroup等于G2”的数据行，相同“entryreplacegroup”的行数必须大于1。",
                "entry分录“entryreplacegroup等于G2”的数据行，必须至少有一行“entryisreplace”等于“是”。",
                "entry分录“entryreplacegroup等于G2”的数据行，必须至少有一行“entryisreplaceplanmm”等于“是”。")),
                validate(validBill, faultyBill));
    }

    @Test
    void advancedSaveRequiresTwoPriorities() {
        // Both rows share priority 1, which the standard rules accept.
        DynamicObject bill = bill(row("G1", 101L, 1, true, false), row("G1", 102L, 1, false, true));
        assertEquals(Collections.singletonList(NONE), validate(bill));
        // Set only after the first run, so one bill is checked under both settings.
        System.setProperty("fmm.advanceReplace", "true");
        assertEquals(Collections.singletonList(Collections.singletonList(
                "entry分录“entryreplacegroup等于G1”的数据行必须存在至少两个不同“reppriority”的数据行。")),
                validate(bill));
        // A quantity row of a main-material kit must not be the main material.
        DynamicObject quantityBill = bill(row("G1", 101L, 1, true, false, "entrygrouprepclass", "A"),
                row("G1", 102L, 2, false, true, "entrygrouprepclass", "A", "entryrepbynum", true),
                row("G1", 103L, 2, true, true, "entrygrouprepclass", "A", "entryrepbynum", true));
        // Only row 3 is main material with entryrepbynum true, so row 2, a plain quantity row,
        // passes.
        assertEquals(Collections.singletonList(Collections.singletonList(
                "entry分录第3行，只有“entrygrouprepclass”等于“主料配套”且“entryisreplaceplanmm”等于“否”时，“entryrepbynum”才允许等于“是”。")),
                validate(quantityBill));
    }

    @Test
    void directCallOnEcoBomReportsRowModeOtherThanAOrC() {
        MainEntityType ecoType = new MainEntityType("pdm_ecobom");
        // Calls the validator's steps directly, in the order shown, instead of through validate();
        // messages go to a consumer, not to a bill.
        AbstractBomReplacementSaveValidator validator = validator(ecoType);
        validator.preparePropertys();
        validator.initVariable();
        validator.setBillEntityType(ecoType);
        // A null parent makes rows that belong to no bill.
        DynamicObjectCollection entries = new DynamicObjectCollection(null);
        entries.add(row("G1", 101L, 1, true, false, "entrymode", "A"));
        entries.add(row("G1", 102L, 2, false, true, "entrymode", "B"));
        List<String> messages = new ArrayList<>();
        // Row 1 has mode A and passes; row 2 has mode B and is reported as row 2.
        validator.doValidateReplacementData(entries, messages::add);
        assertEquals(Collections.singletonList(
                "entry分录第2行，“entrymode”不等于“新增”或者“变更后”时，不允许进行替代（“entryreplacegroup”不允许有值）。"),
                messages);
    }

    @Test
    void ratiosOfAGroupSumTo100() {
        // 60 + 40 = 100 passes; 60 + 30 = 90 gives one message for the group, not one per row.
        assertEquals(Arrays.asList(NONE, Collections.singletonList(
                "entry分录“entryreplacegroup等于G1”的数据行，“entryreplaceratio”之和不等于100。")),
                validate(ratioBill("60", "40"), ratioBill("60", "30")));
    }

    @Test
    void ratioFlagOnlyWithHybridStrategyAndSubstituteMethod() {
        // Strategy 1001 with entrybyratio true: both rows are reported, as row 1 and row 2.
        DynamicObject otherStrategy = bill(row("G1", 101L, 1, true, false, "entryreplacestra", "1001",
                "entryreplacemethod", "A", "entrybyratio", true),
                row("G1", 102L, 2, false, true, "entryreplacestra", "1001", "entryreplacemethod", "A", "entrybyratio", true));
        // Strategy 1002 with method B: again both rows are reported.
        DynamicObject otherMethod = bill(row("G1", 101L, 1, true, false, "entryreplacestra", "1002",
                "entryreplacemethod", "B", "entrybyratio", true),
                row("G1", 102L, 2, false, true, "entryreplacestra", "1002", "entryreplacemethod", "B", "entrybyratio", true));
        // The ratio 50 is set while entrybyratio is unset and reads false, so row 1 is reported
        // and row 2, ratio unset, reads 0 and passes.
        DynamicObject ratioWithoutFlag = bill(row("G1", 101L, 1, true, false, "entryreplaceratio", new BigDecimal("50")),
                row("G1", 102L, 2, false, true));
        String flagMessage = "entry分录第%d行，只有“entryreplacestra”等于“混用替代”且“entryreplacemethod”等于“替代”时，“entrybyratio”才允许等于“是”。";
        List<String> flagMessages = Arrays.asList(String.format(flagMessage, 1), String.format(flagMessage, 2));
        assertEquals(Arrays.asList(flagMessages, flagMessages, Collections.singletonList(
                "entry分录第1行，“entrybyratio”等于“否”时，“entryreplaceratio”必须小于等于0。")),
                validate(otherStrategy, otherMethod, ratioWithoutFlag));
    }

    @Test
    void oneValueAFieldPerGroupAndPriority() {
        // 50 and 50.00 are one value.
        DynamicObject bill = bill(
                row("G1", 101L, 1, true, false, "entrybyratio", true, "entryreplaceratio", new BigDecimal("50")),
                row("G1", 102L, 1, false, true, "entrybyratio", true, "entryreplaceratio", new BigDecimal("50.00")),
                row("G1", 103L, 1, false, true, "entrybyratio", true, "entryreplaceratio", new BigDecimal("50"),
                        "entrykittingrepclass", "B"));
        // Rows 1 and 2 agree, with no entrykittingrepclass, so row 3 with class B is the one
        // reported.
        assertEquals(Collections.singletonList(Collections.singletonList(
                "entry分录第3行，同一“entryreplacegroup”和“reppriority”下，只能存在一种“entrykittingrepclass”行。")),
                validate(bill));
    }

    @Test
    void oneMainMaterialRowPerPriorityAndOnePriorityForNonReplacementRows() {
        // Row 2 is a second main material at priority 1; row 4 is neither flag at priority 3,
        // while the non-replacement rows 1 and 2 sit at priority 1.
        DynamicObject bill = bill(row("G1", 101L, 1, true, false), row("G1", 102L, 1, true, false),
                row("G1", 103L, 2, false, true), row("G1", 104L, 3, false, false));
        assertEquals(Collections.singletonList(Arrays.asList(
                "entry分录第2行，同一“entryreplacegroup”和“reppriority”下，只能存在一个“entryisreplaceplanmm”行。",
                "entry分录第4行，“entryisreplace”等于“否”时，“reppriority”必须保持一致。")),
                validate(bill));
    }

    @Test
    void rowsWithBlankGroupNumberAreSkipped() {
        // A blank group " " and a null group both skip their rows, so even entrytype B goes
        // unreported and no group-count rule applies.
        DynamicObject bill = bill(row(" ", 101L, 1, false, false, "entrytype", "B"), row(null, 102L, 1, false, false));
        assertEquals(Collections.singletonList(NONE), validate(bill));
    }

    @Test
    void kitClassBOrCExemptsTheMainMaterialRule() {
        DynamicObject[] bills = new DynamicObject[3];
        // Only the null kit class requires a main-material row, hence one message for the third
        // bill only.
        String[] kitClasses = {"B", "C", null};
        for (int i = 0; i < bills.length; i++) {
            bills[i] = bill(row("G1", 101L, 1, false, true, "entrygrouprepclass", kitClasses[i]),
                    row("G1", 102L, 2, false, true, "entrygrouprepclass", kitClasses[i]));
        }
        assertEquals(Arrays.asList(NONE, NONE, Collections.singletonList(
                "entry分录“entryreplacegroup等于G1”的数据行，必须至少有一行“entryisreplaceplanmm”等于“是”。")),
                validate(bills));
    }

    @Test
    void repeatedMaterialNeedsTheWholeTripleInOneGroup() {
        // In G1 the second row's version 7 makes the triple differ from the first row's; G2 reuses
        // material 101 in another group, so no duplicate is reported.
        DynamicObject bill = bill(row("G1", 101L, 1, true, false), row("G1", 101L, 2, false, true, "entryversion_id", 7L),
                row("G2", 101L, 1, true, false), row("G2", 102L, 2, false, true));
        assertEquals(Collections.singletonList(NONE), validate(bill));
    }

    @Test
    void advancedSaveReportsSubstituteBeforeALowerPriorityOtherMethod() {
        System.setProperty("fmm.advanceReplace", "true");
        // Method A at priority 1 before B at priority 2 is reported; the reverse order passes.
        assertEquals(Arrays.asList(Collections.singletonList(
                "entry分录“entryreplacegroup等于G1”的数据行存在高优先级的“entryreplacemethod”等于“替代”时，低优先级的“entryreplacemethod”不等于“替代”。"),
                NONE), validate(methodBill("A", "B"), methodBill("B", "A")));
    }

    /**
     * Both rows share strategy 1002, method A and entrybyratio true, so only the two ratios vary
     * between bills.
     */
    private static DynamicObject ratioBill(String firstRatio, String secondRatio) {
        return bill(row("G1", 101L, 1, true, false, "entryreplacestra", "1002", "entryreplacemethod", "A",
                "entrybyratio", true, "entryreplaceratio", new BigDecimal(firstRatio)),
                row("G1", 102L, 2, false, true, "entryreplacestra", "1002", "entryreplacemethod", "A",
                "entrybyratio", true, "entryreplaceratio", new BigDecimal(secondRatio)));
    }

    private static DynamicObject methodBill(String firstMethod, String secondMethod) {
        return bill(row("G1", 101L, 1, true, false, "entryreplacemethod", firstMethod),
                row("G1", 102L, 2, false, true, "entryreplacemethod", secondMethod));
    }

    /**
     * Sets the context only; callers decide whether and when to call preparePropertys().
     */
    private static AbstractBomReplacementSaveValidator validator(MainEntityType type) {
        AbstractBomReplacementSaveValidator validator = new AbstractBomReplacementSaveValidator();
        validator.setValidateContext(new ValidateContext(type));
        return validator;
    }

    private static List<List<String>> validate(DynamicObject... bills) {
        // One validator serves all bills; messages are kept per ExtendedDataEntity, so each bill's
        // list is read back separately.
        AbstractBomReplacementSaveValidator validator = validator(BOM_TYPE);
        // Called before validate(), following the host's order.
        validator.preparePropertys();
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills[i]);
        }
        validator.setDataEntities(dataEntities);
        validator.validate();
        List<List<String>> messages = new ArrayList<>();
        // Reads messages in the order of the bills given, which is the order the assertions
        // expect.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            messages.add(validator.getErrorMessages(dataEntity));
        }
        return messages;
    }

    private static DynamicObject bill(DynamicObject... rows) {
        DynamicObject bill = new DynamicObject(BOM_TYPE);
        // The collection is created on first use with this bill as its parent.
        bill.getDynamicObjectCollection("entry").addAll(Arrays.asList(rows));
        return bill;
    }

    /**
     * Group, material, priority and the two flags are always set; any other field is left unset
     * and reads as null, 0, false or zero.
     */
    private static DynamicObject row(String group, long materialId, int priority, boolean mainMaterial,
                                     boolean replacementPart, Object... fields) {
        DynamicObject row = new DynamicObject(ENTRY_TYPE);
        row.set("entryreplacegroup", group);
        row.set("entrymaterialid_id", materialId);
        row.set("reppriority", priority);
        row.set("entryisreplaceplanmm", mainMaterial);
        row.set("entryisreplace", replacementPart);
        // The extra fields must alternate key and value; an odd count throws on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return row;
    }
}
