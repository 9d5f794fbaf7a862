/*
 * Checks the entry rows of each bill being saved, grouping the rows by replacement group number
 * and applying row rules and then group rules. validate() first calls initVariable() and
 * setBillEntityType(), because every later step depends on the entry key, the advanced-replace
 * switch and the entity type used for captions. Each data entity then goes through
 * validateReplacementData(), which passes its entry collection to doValidateReplacementData()
 * along with a consumer that attaches messages to that entity. doValidateReplacementData() reports
 * row errors as it scans. It also fills one map per group with counters, value sets and a
 * priority-ordered map of PriorityCheckInfo, which validateReplacementGroupData() then reads for
 * the group rules.
 */
package kd.mmc.fmm.business.replace;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.common.util.CaptionUtils;
import kd.mmc.fmm.common.util.ConvertUtils;

/**
 * Subclasses choose the entry collection through getEntryKey(), can drop rows from every check by
 * overriding test(), and can add row checks through onValidate(). A caller that invokes
 * doValidateReplacementData() directly must first call initVariable() and setBillEntityType(), or
 * the row counts and captions have no key or entity type.
 */
public abstract class AbstractReplacementSaveValidator extends AbstractValidator {

    /***
     * 校验相同替代组单据体分录的分组
     */
    private static final List<String> VALIDATE_DUPLICATE_KEYS = Collections.unmodifiableList(
            Arrays.asList("entrybyratio", "entryreplaceratio", "entryreplacemethod", "entrygrouprepclass", "entrykittingrepclass"));

    /**
     * Marker keys inside a group's item map, not entry field names. They are kept apart from the
     * field keys that share the same map.
     */
    private static final String REPLACEMENT_PART = "replacementPart";
    /**
     * Stored as Boolean.TRUE once any row of the group has the replacement flag set. The group
     * check reads it to require at least one replacement row.
     */
    private static final String EXISTED_REPLACEMENT_PART = "existedReplacementPart";

    private static final String REPLACE_GROUP_REPCLASS = "entrygrouprepclass";
    private static final String REPLACE_MAINMAT_REPMAT = "isMainNatAndRepMat";

    /**
     * Names the entry collection read from each bill. It is also the key under which a group's row
     * count is stored in its item map.
     */
    protected String entryKey;

    /**
     * Set on each initVariable() call. When true, the quantity, kit-class and priority-order rules
     * apply. When false, only the rule that one group must share a single replacement method
     * applies.
     */
    protected boolean advanceReplace;

    /**
     * Used only to look up field captions for error messages.
     */
    protected MainEntityType billEntityType;

    /**
     * Recreated empty on every initVariable() call and cleared for each entry collection, so
     * entries never carry over from one bill to the next.
     */
    protected Map<String, Set<UniqueInfo>> uniqueInfoMap;

    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldKeys = super.preparePropertys();
        fieldKeys.add("entrybyratio");
        fieldKeys.add("entryrepbynum");
        fieldKeys.add("entryisreplace");
        fieldKeys.add("entryreplacestra");
        fieldKeys.add("reppriority");
        fieldKeys.add("entryreplacegroup");
        fieldKeys.add("entryreplaceratio");
        fieldKeys.add("entrymaterialattr");
        fieldKeys.add("entrygrouprepclass");
        fieldKeys.add("entryreplacemethod");
        fieldKeys.add("entrykittingrepclass");
        fieldKeys.add("entryisreplaceplanmm");
        return fieldKeys;
    }

    /**
     * Read once per validate() run, in initVariable().
     */
    protected abstract String getEntryKey();

    /**
     * Called for each row that passes the group filter, after the built-in row checks, with the
     * zero-based row index and the same consumer.
     */
    protected void onValidate(DynamicObject entryEntity, int index, Consumer<String> consumer) {
    }

    @Override
    public void validate() {
        // Must run first: validateReplacementData() reads entryKey, and the group checks read
        // advanceReplace.
        initVariable();
        setBillEntityType(getValidateContext().getBillEntityType());
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            // 校验替代数据
            validateReplacementData(extendedDataEntity);
        }
    }

    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public void initVariable() {
        // The key is cached here and not re-read per row, so one validate() run uses one
        // collection name.
        entryKey = getEntryKey();
        uniqueInfoMap = new HashMap<>(16);
        advanceReplace = BomReplaceUtils.isAdvanceReplace();
    }

    /**
     * Works in a single pass. Each row whose group number is not blank, that test() accepts, and
     * whose parent entity is not named "pdm_ecobom" adds to its group's item map and may report
     * row errors at once. Rows outside that filter are never counted, so they cannot satisfy group
     * rules such as the minimum row count.
     */
    public void doValidateReplacementData(DynamicObjectCollection entryEntities, Consumer<String> consumer) {
        uniqueInfoMap.clear();
        String parentEntityName = null;
        // When the collection has no DynamicObject parent, parentEntityName stays null and the
        // "pdm_ecobom" exclusion never applies.
        Object parent = entryEntities.getParent();
        if (parent instanceof DynamicObject) {
            parentEntityName = ((DynamicObject) parent).getDataEntityType().getName();
        }
        // 检查替代分组重复性的Map
        Map<String, Map<String, Object>> replacementGroupMap = new HashMap<>(16);
        // 单据体分录
        int entryEntitiesSize = entryEntities.size();
        for (int i = 0; i < entryEntitiesSize; i++) {
            DynamicObject entryEntity = entryEntities.get(i);
            // 获取替代组号
            String replacementGroupNo = entryEntity.getString("entryreplacegroup");
            // 如果替代组号为空，则不进行错误校验
            if (!StringUtils.isBlank(replacementGroupNo) && test(entryEntity) && !"pdm_ecobom".equals(parentEntityName)) {
                // One item map per group number, created on the group's first qualifying row.
                Map<String, Object> itemMap = replacementGroupMap.computeIfAbsent(replacementGroupNo, k -> new HashMap<>(16));
                // 记录同一替代组的行数
                int count = (int) itemMap.computeIfAbsent(this.entryKey, k -> 0);
                // For example, three qualifying rows with group "G1" leave the value 3, which the
                // group check compares against 1.
                itemMap.put(this.entryKey, count + 1);
                // Overwritten by every row, so the group check sees the last row's group replace
                // class.
                itemMap.put(REPLACE_GROUP_REPCLASS, entryEntity.get(REPLACE_GROUP_REPCLASS));
                // 记录非替换件行的优先级
                Set<Integer> replacementPartSet = (Set<Integer>) itemMap.computeIfAbsent(REPLACEMENT_PART, k -> new HashSet<>(4));
                // These sets span the whole group, unlike the sets in PriorityCheckInfo, which
                // span a single priority.
                Set<Boolean> byRatioSet = (Set<Boolean>) itemMap.computeIfAbsent("entrybyratio", k -> new HashSet<>(4));
                Set<String> replacementMethodSet = (Set<String>) itemMap.computeIfAbsent("entryreplacemethod", k -> new HashSet<>(16));
                Set<String> replacementStrategySet = (Set<String>) itemMap.computeIfAbsent("entryreplacestra", k -> new HashSet<>(16));
                // 记录替代组下的优先级
                int priority = entryEntity.getInt("reppriority");
                // A TreeMap, so the group checks visit priorities in ascending order.
                Map<Integer, PriorityCheckInfo> priorityMap =
                        (Map<Integer, PriorityCheckInfo>) itemMap.computeIfAbsent("reppriority", k -> new TreeMap<>());
                // Holds what rows with this group and this priority have in common.
                PriorityCheckInfo priorityCheckInfo = priorityMap.computeIfAbsent(priority, k -> new PriorityCheckInfo());
                // 获取是否替换件
                boolean isReplacementPart = entryEntity.getBoolean("entryisreplace");
                boolean replacementMainMaterial = entryEntity.getBoolean("entryisreplaceplanmm");
                //非替换件且为主选件时记录标志
                if(!isReplacementPart && replacementMainMaterial){
                	itemMap.put(REPLACE_MAINMAT_REPMAT,true);
                }
                // Non-replacement rows of a group must share one priority. add() returns true only
                // for a new priority, so the error fires on each row that brings a second or later
                // distinct value. For example, with priorities 1, 1 and 2, only the third row is
                // reported.
                if (isReplacementPart) {
                    // 如果是替换件,则记录该替换组有替换件
                    itemMap.put(EXISTED_REPLACEMENT_PART, Boolean.TRUE);
                } else if (replacementPartSet.add(priority) && replacementPartSet.size() > 1) {
                    consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”等于“否”时，“{3}”必须保持一致。"
                            , "AbstractReplacementSaveValidator_22", "mmc-fmm-business"
                            , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                            , String.valueOf(i + 1)
                            , CaptionUtils.getFieldCaption(this.billEntityType, "entryisreplace")
                            , CaptionUtils.getFieldCaption(this.billEntityType, "reppriority")}));
                }

                if (replacementMainMaterial) {
                    // Counts main-material rows across the whole group. The group check requires
                    // this count to be above zero unless the class is "B" or "C".
                    int replacementMainMaterialCount = (int) itemMap.computeIfAbsent("entryisreplaceplanmm", k -> 0);
                    itemMap.put("entryisreplaceplanmm", replacementMainMaterialCount + 1);
                    // The first main-material row at a priority brings the count to 1. Each
                    // further one at the same priority is reported.
                    if (priorityCheckInfo.incrementAndGetMainMaterialCount() > 1) {
                        // 规则 2：同一替代组下，一个优先级只能有一行主选件物料
                        consumer.accept(ResManager.loadKDString("{0}分录第{1}行，同一“{2}”和“{3}”下，只能存在一个“{4}”行。"
                                , "AbstractReplacementSaveValidator_01", "mmc-fmm-business"
                                , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                                , String.valueOf(i + 1)
                                , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")
                                , CaptionUtils.getFieldCaption(this.billEntityType, "reppriority")
                                , CaptionUtils.getFieldCaption(this.billEntityType, "entryisreplaceplanmm")}));
                    } else {
                        itemMap.put("entryisreplaceplanmm", replacementMainMaterialCount + 1);
                    }
                    if (!isReplacementPart) {
                        itemMap.put("entryisreplace", Boolean.TRUE);
                    }
                    // Read by the group check, together with the kit flag below, to require a
                    // main-material row wherever kit class "A" appears.
                    priorityCheckInfo.setExistedMainMaterial(true);
                }

                // Class "A" is the value the messages call main-material kit.
                boolean isMainMaterialKit = "A".equals(entryEntity.getString(REPLACE_GROUP_REPCLASS));
                if (isMainMaterialKit) {
                    priorityCheckInfo.setExistedMainMaterialKit(true);
                }

                String replacementMethod = entryEntity.getString("entryreplacemethod");
                // Method "A" is the value the messages call substitute.
                boolean isReplaced = isReplaced(replacementMethod);

                // Advanced mode checks only rows that replace by quantity. Without it, a group
                // must use one replacement method.
                if (advanceReplace) {
                    // 规则 3.1：如果按数量替代等于“是”，则只允许替换方式等于“取代”
                    boolean replacedByQty = entryEntity.getBoolean("entryrepbynum");
                    // Each of the checks below can add its own message for the same row.
                    if (replacedByQty) {
                        if (isReplaced) {
                            consumer.accept(ResManager.loadKDString("{0}分录第{1}行，只有“{2}”等于“取代”时，“{3}”才允许等于“是”。"
                                    , "AbstractReplacementSaveValidator_03", "mmc-fmm-business"
                                    , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                                    , String.valueOf(i + 1)
                                    , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacemethod")
                                    , CaptionUtils.getFieldCaption(this.billEntityType, "entryrepbynum")}));
                        }
                        // 规则 3.2：如果按数量替代等于“是”，则该替代组中成套替代必须等于“主料配套”
                        if (!isMainMaterialKit) {
                            // At most one of the two kit messages fires per row. A class other
                            // than "A" reports message 12. Otherwise, a row flagged as main
                            // material reports message 13.
                            consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”等于“是”时，“{3}”必须等于“主料配套”。"
                                    , "AbstractReplacementSaveValidator_12", "mmc-fmm-business"
                                    , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                                    , String.valueOf(i + 1)
                                    , CaptionUtils.getFieldCaption(this.billEntityType, "entryrepbynum")
                                    , CaptionUtils.getFieldCaption(this.billEntityType, REPLACE_GROUP_REPCLASS)}));
                        } else if (replacementMainMaterial) {
                            // 只有“成套替代”等于“主料配套”且“主选件物料”等于“否”时，“按数量替代”才允许等于“是”
                            consumer.accept(ResManager.loadKDString(
                                    "{0}分录第{1}行，只有“{2}”等于“主料配套”且“{3}”等于“否”时，“{4}”才允许等于“是”。"
                                    , "AbstractReplacementSaveValidator_13", "mmc-fmm-business"
                                    , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                                    , String.valueOf(i + 1)
                                    , CaptionUtils.getFieldCaption(this.billEntityType, REPLACE_GROUP_REPCLASS)
                                    , CaptionUtils.getFieldCaption(this.billEntityType, "entryisreplaceplanmm")
                                    , CaptionUtils.getFieldCaption(this.billEntityType, "entryrepbynum")}));
                        }
                        // 规则 3.3：如果按数量替代等于“是”，物料属性不允许等于“虚拟件”
                        if ("10020".equals(entryEntity.getString("entrymaterialattr"))) {
                            // The attribute value compared is the one message 20 names.
                            consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”等于“虚拟件”时，“{3}”不允许等于“是”。"
                                    , "AbstractReplacementSaveValidator_20", "mmc-fmm-business"
                                    , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                                    , String.valueOf(i + 1)
                                    , CaptionUtils.getFieldCaption(this.billEntityType, "entrymaterialattr")
                                    , CaptionUtils.getFieldCaption(this.billEntityType, "entryrepbynum")}));
                        }
                    }
                } else {
                    // 规则 3.4：同一替代组下，替换方式必须一致
                    if (replacementMethodSet.add(replacementMethod) && replacementMethodSet.size() > 1) {
                        // This set is filled only in non-advanced mode. A row is reported when it
                        // brings a second or later distinct method into the group.
                        consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”在同一“{3}”下不一致。"
                                , "AbstractReplacementSaveValidator_05", "mmc-fmm-business"
                                , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                                , String.valueOf(i + 1)
                                , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacemethod")
                                , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")}));
                    }
                }

                // The ratio is read unconditionally, whatever the strategy.
                boolean byRatio = entryEntity.getBoolean("entrybyratio");
                BigDecimal replacementRatio = entryEntity.getBigDecimal("entryreplaceratio");
                // 规则 4：按比例替代等于“否”时：替代比例必须小于等于0，且不验证“替代比例之和”等于100的校验。
                if (replacementRatio.compareTo(BigDecimal.ZERO) > 0 && !byRatio) {
                    consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”等于“否”时，“{3}”必须小于等于0。"
                            , "AbstractReplacementSaveValidator_11", "mmc-fmm-business"
                            , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                            , String.valueOf(i + 1)
                            , CaptionUtils.getFieldCaption(this.billEntityType, "entrybyratio")
                            , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplaceratio")}));
                }

                // With a blank strategy, every step below is skipped: the strategy-consistency
                // check, ratio collection and the kit-class checks.
                String replacementStrategy = entryEntity.getString("entryreplacestra");
                // 规则 5：替代策略为空时，不对替代策略、按比例替代、替代比例做验证
                if (StringUtils.isNotBlank(replacementStrategy)) {
                    // A row is reported when it brings a second distinct strategy into the group.
                    // The same message key as the method check is used, with a different field
                    // caption.
                    if (replacementStrategySet.add(replacementStrategy) && replacementStrategySet.size() > 1) {
                        consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”在同一“{3}”下不一致。"
                                , "AbstractReplacementSaveValidator_05", "mmc-fmm-business"
                                , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                                , String.valueOf(i + 1)
                                , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacestra")
                                , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")}));
                    }
                    // 规则 6：只有“混用替代”且“替换方式”等于“替代”时，“按比例替代”才允许等于“是”。
                    // 规则 6.1：该替代组中按比例替代等于“是”时，各个优先级的替代比例之和必须等于100
                    boolean isHybridReplacement = "1002".equals(replacementStrategy);
                    // Only rows with strategy "1002" and method "A" feed the ratio sum and the
                    // ratio-flag set. Any other row with the ratio flag on is reported instead.
                    if (isHybridReplacement && isReplaced) {
                        if (byRatio) {
                            // The setter overwrites, so each priority contributes only the last
                            // such row's ratio to the group sum.
                            priorityCheckInfo.setReplacementRatio(replacementRatio);
                        }
                        // Holds both true and false when rows disagree. The group check reports
                        // that case once for the group.
                        byRatioSet.add(byRatio);
                    } else if (byRatio) {
                        consumer.accept(ResManager.loadKDString(
                                "{0}分录第{1}行，只有“{2}”等于“混用替代”且“{3}”等于“替代”时，“{4}”才允许等于“是”。"
                                , "AbstractReplacementSaveValidator_06", "mmc-fmm-business"
                                , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                                , String.valueOf(i + 1)
                                , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacestra")
                                , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacemethod")
                                , CaptionUtils.getFieldCaption(this.billEntityType, "entrybyratio")}));
                    }
                    if (advanceReplace) {
                        // Applies only in advanced mode with a non-blank strategy other than
                        // "1002".
                        if (!isHybridReplacement) {
                            // 规则 8：“替代策略”不等于“混用替代”时，“套件替代”必须等于“无齐套”
                            String kitReplacementCategory = entryEntity.getString("entrykittingrepclass");
                            // 规则 8.1：“替代策略”不等于“混用替代”时，“套件替代”不允许等于“标杆齐套”
                            if ("B".equals(kitReplacementCategory)) {
                                // A "B" row also fails the "A" check below, so it receives both
                                // message 14 and message 15.
                                consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”等于“标杆齐套”时，“{3}”必须等于“混用替代”。"
                                        , "AbstractReplacementSaveValidator_14", "mmc-fmm-business"
                                        , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                                        , String.valueOf(i + 1),
                                        CaptionUtils.getFieldCaption(this.billEntityType, "entrykittingrepclass")
                                        , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacestra")}));
                            }
                            if (!"A".equals(kitReplacementCategory)) {
                                // Any value other than "A", including an empty one, is reported
                                // here.
                                consumer.accept(ResManager.loadKDString("{0}分录第{1}行，“{2}”不等于“混用替代”时，“{3}”必须等于“无齐套”。"
                                        , "AbstractReplacementSaveValidator_15", "mmc-fmm-business"
                                        , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                                        , String.valueOf(i + 1)
                                        , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacestra")
                                        , CaptionUtils.getFieldCaption(this.billEntityType, "entrykittingrepclass")}));
                            }
                        }
                    }
                }

                // 规则 7：同一替代组同一优先级下，各校验字段的取值必须唯一
                checkForDuplicates(entryEntity, priorityCheckInfo, i, consumer);
                // 子类扩展校验
                onValidate(entryEntity, i, consumer);
            }
        }

        // 验证替代组分组后的重复情况
        validateReplacementGroupData(replacementGroupMap, consumer);
    }

    /**
     * Default keeps every row. An override that returns false removes a row from all row and group
     * checks.
     */
    protected boolean test(DynamicObject entryEntity) {
        return true;
    }

    private void validateReplacementData(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // Depends on entryKey having been set by initVariable().
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(this.entryKey);
        // 校验替代数据
        doValidateReplacementData(entryEntities, errorMsg -> {
            // Every message for this bill, whether a row error or a group error, is attached to
            // the same ExtendedDataEntity.
            this.addErrorMessage(extendedDataEntity, errorMsg);
        });
    }

    /**
     * For each listed field, a row is reported when it brings a second distinct value into its
     * group-and-priority set. With values X, X, Y, only the Y row is reported. The
     * replacement-method set filled here is read again by the group priority-order check.
     */
    private void checkForDuplicates(DynamicObject entryEntity, PriorityCheckInfo priorityCheckInfo, int index, Consumer<String> consumer) {
        for (String key : VALIDATE_DUPLICATE_KEYS) {
            Object value = entryEntity.get(key);
            Set<Object> duplicateSet = priorityCheckInfo.getDuplicateSet(key);
            if (priorityCheckInfo.addValue(duplicateSet, value) && duplicateSet.size() > 1) {
                consumer.accept(ResManager.loadKDString(
                        "{0}分录第{1}行，同一“{2}”和“{3}”下，只能存在一种“{4}”行。"
                        , "AbstractReplacementSaveValidator_02", "mmc-fmm-business"
                        , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                        , String.valueOf(index + 1)
                        , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")
                        , CaptionUtils.getFieldCaption(this.billEntityType, "reppriority")
                        , CaptionUtils.getFieldCaption(this.billEntityType, key)}));
            }
        }
    }

    private boolean isReplaced(String replacementMethod) {
        // A null method is not "A", so it counts as not substituted.
        return "A".equals(replacementMethod);
    }

    /***
     * 验证 这些字段都不为空时，生成的 替换组 的合法性 (相同替代组）
     *
     * @param replacementGroupMap
     */
    private void validateReplacementGroupData(Map<String, Map<String, Object>> replacementGroupMap, Consumer<String> consumer) {
        // Target of the continue below, which skips the rest of the current group after its first
        // priority-order error.
        outer:
        // 遍历 map 的每个替代组
        for (Map.Entry<String, Map<String, Object>> entry : replacementGroupMap.entrySet()) {
            String replacementGroupNo = entry.getKey();
            Map<String, Object> itemMap = entry.getValue();

            // 规则 1：同一替换组的行数必须大于1
            Integer count = ConvertUtils.toInteger(itemMap.get(entryKey));
            // A group exists only after it has counted a row, so a failure here means exactly one
            // qualifying row.
            if (count <= 1) {
                consumer.accept(ResManager.loadKDString(
                        "{0}分录“{1}等于{2}”的数据行，相同“{1}”的行数必须大于1。"
                        , "AbstractReplacementSaveValidator_07", "mmc-fmm-business"
                        , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                        , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")
                        , replacementGroupNo}));
            }
            // 规则 2：至少存在1行“是否替换件”等于“是”
            if (!ConvertUtils.toBoolean(itemMap.get(EXISTED_REPLACEMENT_PART))) {
                // The marker is written only by rows whose replacement flag is true.
                consumer.accept(ResManager.loadKDString(
                        "{0}分录“{1}等于{2}”的数据行，必须至少有一行“{3}”等于“是”。"
                        , "AbstractReplacementSaveValidator_08", "mmc-fmm-business"
                        , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                        , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")
                        , replacementGroupNo
                        , CaptionUtils.getFieldCaption(this.billEntityType, "entryisreplace")}));
            }

            // 规则 3.1：“混用替代”且“替代”时，按比例替代必须保持一致
            Set<Boolean> byRatioSet = (Set<Boolean>) itemMap.get("entrybyratio");
            // The set holds only rows with strategy "1002" and method "A". Size 2 means both flag
            // values occur in the group.
            if (byRatioSet != null && byRatioSet.size() > 1) {
                consumer.accept(ResManager.loadKDString("{0}分录“{1}等于{2}”的数据行，“{3}”等于“混用替代”且“{4}”等于“替代”时，" +
                                "“{5}”必须保持一致。"
                        , "AbstractReplacementSaveValidator_21", "mmc-fmm-business"
                        , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                        , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")
                        , replacementGroupNo
                        , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacestra")
                        , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacemethod")
                        , CaptionUtils.getFieldCaption(this.billEntityType, "entrybyratio")}));
            }

            // 规则 4:至少存在一行“是否主选件”等于“是”
            Integer replacementMainMaterialCount = ConvertUtils.toInteger(itemMap.get("entryisreplaceplanmm"));
            // A missing value becomes an empty string, which fails both the "B" and "C"
            // exemptions.
            String groupReplaceClass = itemMap.get(REPLACE_GROUP_REPCLASS) == null ? "" : String.valueOf(itemMap.get(REPLACE_GROUP_REPCLASS));
            // 成套替代为B或C时不校验主选件
            if (replacementMainMaterialCount == 0 && !"B".equals(groupReplaceClass) && !"C".equals(groupReplaceClass)) {
                // For example, a group with no main-material row and class "A" is reported, while
                // the same group with class "B" is not.
                consumer.accept(ResManager.loadKDString(
                        "{0}分录“{1}等于{2}”的数据行，必须至少有一行“{3}”等于“是”。"
                        , "AbstractReplacementSaveValidator_08", "mmc-fmm-business"
                        , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                        , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")
                        , replacementGroupNo
                        , CaptionUtils.getFieldCaption(this.billEntityType, "entryisreplaceplanmm")}));
            }

            TreeMap<Integer, PriorityCheckInfo> priorityMap = (TreeMap<Integer, PriorityCheckInfo>) itemMap.get("reppriority");
            if (priorityMap == null || priorityMap.isEmpty()) {
                break;
            }

            // Stays null when no priority stored a ratio, which skips the sum-equals-100 check for
            // the whole group.
            BigDecimal aggregatedReplacementRatio = null; // 替代比例之和

            // Sums one ratio per priority. For example, 60 and 40 give 100 and pass, while 60 and
            // 30 give 90 and report message 19. compareTo() is used, so 100.00 also equals 100.
            for (Map.Entry<Integer, PriorityCheckInfo> priorityEntry : priorityMap.entrySet()) {
                PriorityCheckInfo priorityCheckInfo = priorityEntry.getValue();
                BigDecimal replacementRatio = priorityCheckInfo.getReplacementRatio();
                // 按比例替代等于“是”时，各个优先级的替代比例之和必须等于100
                if (replacementRatio != null) {
                    if (aggregatedReplacementRatio == null) {
                        aggregatedReplacementRatio = replacementRatio;
                    } else {
                        aggregatedReplacementRatio = aggregatedReplacementRatio.add(replacementRatio);
                    }
                }

                // Reports each priority that has a kit-class "A" row but no main-material row.
                if (priorityCheckInfo.isExistedMainMaterialKit() && !priorityCheckInfo.isExistedMainMaterial()) {
                    consumer.accept(ResManager.loadKDString(
                            "{0}分录“{1}等于{2}”和“{3}等于{4}”的数据行，如果存在“{5}等于主料配套”的数据" +
                                    "行，则必须存在一个“{6}”行。"
                            , "AbstractReplacementSaveValidator_17", "mmc-fmm-business"
                            , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                            , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")
                            , replacementGroupNo
                            , CaptionUtils.getFieldCaption(this.billEntityType, "reppriority")
                            , Integer.toString(priorityEntry.getKey())
                            , CaptionUtils.getFieldCaption(this.billEntityType, REPLACE_GROUP_REPCLASS)
                            , CaptionUtils.getFieldCaption(this.billEntityType, "entryisreplaceplanmm")}));
                }
            }

            // 按比例替代等于“是”时，各个优先级的替代比例之和必须 等于100
            if (aggregatedReplacementRatio != null && aggregatedReplacementRatio
                    .compareTo(new BigDecimal("100")) != 0) {
                consumer.accept(ResManager.loadKDString("{0}分录“{1}等于{2}”的数据行，“{3}”之和不等于100。"
                        , "AbstractReplacementSaveValidator_19", "mmc-fmm-business"
                        , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                        , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")
                        , replacementGroupNo                            , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplaceratio")}));
            }

            // 至少存在2个不同“优先级”取代、替代
            // 规则 4.1：高优先级存在“替代”时，低优先级的替换方式也必须等于“替代”
            if (advanceReplace) {
                // In advanced mode, a group whose rows all share one priority is reported.
                if (priorityMap.size() == 1) {
                    consumer.accept(ResManager.loadKDString("{0}分录“{1}等于{2}”的数据行必须存在至少两个不同“{3}”" +
                                    "的数据行。"
                            , "AbstractReplacementSaveValidator_16", "mmc-fmm-business"
                            , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                            , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")
                            , replacementGroupNo
                            , CaptionUtils.getFieldCaption(this.billEntityType, "reppriority")}));
                }
                // Walks priorities in ascending order. An "A" method sets existedReplacement, and
                // a later non-"A" method then reports message 10. For example, priority 1 with "A"
                // and priority 2 with "B" is reported, while "B" then "A" is not.
                boolean firstReplacementFound = false;
                boolean existedReplacement = false;
                for (Map.Entry<Integer, PriorityCheckInfo> priorityEntry : priorityMap.entrySet()) {
                    PriorityCheckInfo priorityCheckInfo = priorityEntry.getValue();
                    for (Object replacementMethodObj : priorityCheckInfo.getDuplicateSet("entryreplacemethod")) {
                        if (isReplaced(String.valueOf(replacementMethodObj))) {
                            existedReplacement = true;
                            if (!firstReplacementFound) {
                                // The first "A" found leaves the rest of that priority's method
                                // set unread.
                                firstReplacementFound = true;
                                break;
                            }
                        } else if (existedReplacement) {
                            String fieldCaption = CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacemethod");
                            consumer.accept(ResManager.loadKDString(
                                    "{0}分录“{1}等于{2}”的数据行存在高优先级的“{3}”等于“替代”时，低优先级的“{4}”不等于“替代”。"
                                    , "AbstractReplacementSaveValidator_10", "mmc-fmm-business"
                                    , new Object[]{CaptionUtils.getFieldCaption(this.billEntityType, this.entryKey)
                                    , CaptionUtils.getFieldCaption(this.billEntityType, "entryreplacegroup")
                                    , replacementGroupNo, fieldCaption, fieldCaption}));
                            // Reports the ordering error at most once per group.
                            continue outer;
                        }
                    }
                }
            }
        }
    }

    /**
     * 唯一信息类，用于存储唯一性判定所需的信息
     */
    protected static class UniqueInfo {
        // 物料ID
        private final long materialId;

        // 辅助属性ID
        private final long auxAttrId;

        // 版本ID
        private final long versionId;

        /**
         * A value key built from material, auxiliary attribute and version IDs. equals() and
         * hashCode() let sets such as those in uniqueInfoMap treat matching triples as one entry.
         */
        public UniqueInfo(long materialId, long auxAttrId, long versionId) {
            this.materialId = materialId;
            this.auxAttrId = auxAttrId;
            this.versionId = versionId;
        }

        @Override
        public boolean equals(Object o) {
            // Comparing exact classes means an instance of a subclass never equals a plain
            // UniqueInfo.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            UniqueInfo that = (UniqueInfo) o;
            return materialId == that.materialId &&
                    auxAttrId == that.auxAttrId &&
                    versionId == that.versionId;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals() compares, keeping the two methods
            // consistent.
            return Objects.hash(materialId, auxAttrId, versionId);
        }
    }

    /***
     * 优先级检查信息类
     *
     */
    private static class PriorityCheckInfo {
        /**
         * One instance is kept per group and priority. Its ratio is set only by rows with strategy
         * "1002", method "A" and the ratio flag on, and the last such row wins.
         */
        private BigDecimal replacementRatio; // 替代比例
        private boolean existedMainMaterial; // 是否存在主选件
        private boolean existedMainMaterialKit; // 是否存在主选件齐套
        /**
         * Raised only through incrementAndGetMainMaterialCount().
         */
        private int replacementMainMaterialCount; // 主选件数量
        /**
         * Maps a field key to the distinct values seen for that field at this group and priority.
         */
        private final Map<String, Set<Object>> duplicatesMap = new HashMap<>(16); // 重复项集合

        public void setExistedMainMaterial(boolean existedMainMaterial) {
            this.existedMainMaterial = existedMainMaterial;
        }

        public boolean isExistedMainMaterial() {
            return this.existedMainMaterial;
        }

        public void setExistedMainMaterialKit(boolean existedMainMaterialKit) {
            this.existedMainMaterialKit = existedMainMaterialKit;
        }

        public boolean isExistedMainMaterialKit() {
            return this.existedMainMaterialKit;
        }

        public int incrementAndGetMainMaterialCount() {
            // Pre-increment, so the first call returns 1. The caller reports duplicates when the
            // result is above 1.
            return ++this.replacementMainMaterialCount;
        }

        public BigDecimal getReplacementRatio() {
            return this.replacementRatio;
        }

        public void setReplacementRatio(BigDecimal replacementRatio) {
            this.replacementRatio = replacementRatio;
        }

        public Set<Object> getDuplicateSet(String key) {
            // Also creates an empty set when only reading, so the priority-order loop can iterate
            // over a field no row has filled.
            return this.duplicatesMap.computeIfAbsent(key, k -> new HashSet<>(4));
        }

        public boolean addValue(Set<Object> duplicateSet, Object value) {
            if (value instanceof BigDecimal) {
                // 对比BigDecimal时去除尾零
                value = ((BigDecimal) value).stripTrailingZeros();
            }
            // Returns true only for a value not seen before. A null value is stored as a value of
            // its own.
            return duplicateSet.add(value);
        }
    }
}
