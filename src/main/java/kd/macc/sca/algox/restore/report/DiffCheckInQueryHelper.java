package kd.macc.sca.algox.restore.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;

/**
 * Data of the diff allocation check-in report (差异分摊转入对数报表, sca_diffallocinrpt): for one org, cost account and
 * period, the differences of a material allocated out to the products consuming it (sca_diffallocresult) against the
 * differences those products checked in from it (sca_diffcalcresult, entryentity2), per material and product.
 */
public class DiffCheckInQueryHelper {

    /** The default (system) material group standard: with no group chosen it restricts nothing. */
    private static final long DEFAULT_GROUP_STANDARD = 730148448254487552L;

    /** Every diff type: P 差异数量 … Y (see PurDiffAllocRptConstant); no type chosen means all of them. */
    private static final List<String> ALL_DIFF_TYPES = Arrays.asList("P", "Q", "S", "R", "M", "G", "H", "K", "C", "T",
            "X", "W", "Y");

    /**
     * The amount diff types and their fields: sca_diffcalcresult.entryentity2 holds the current-period amount of each
     * in curr + field + 2 (as the purchased-inbound diff allocation report reads it). P (差异数量) is a quantity, not
     * an amount.
     */
    private static final String[] AMOUNT_DIFF_TYPES = {"Q", "S", "R", "M", "G", "H", "K", "C", "T", "X", "W", "Y"};
    /**
     * Parallel to AMOUNT_DIFF_TYPES: the field at index i belongs to the type at index i, so both
     * arrays must change together and keep one length. For example G, at index 4, reads orddiff.
     */
    private static final String[] AMOUNT_DIFF_FIELDS = {"madediff", "madeupamt", "unjoindiffamt", "stdcostupamt",
            "orddiff", "invoicediff", "feediff", "falldiff", "otherdiff", "reservediffx", "reservediffw",
            "reservediffy"};

    /**
     * Both queries alias their key columns to these names, so the two sides can be selected into
     * one layout and unioned.
     */
    private static final String[] MATERIAL_KEYS = {"material", "materialname", "product", "productname"};
    private static final String[] CONFIG_KEYS = {"configuredcode", "productconfigcode"};
    private static final String[] TRACK_KEYS = {"tracknumber", "producttracknumber"};

    //差异分摊结果：表头物料的差异分摊到耗用它的成本对象（分录）
    private static final String ALLOC_FIELDS = "material.number material,material.name materialname,"
            + "configuredcode.number configuredcode,tracknumber.number tracknumber,"
            + "entryentity.costobject.material.number product,entryentity.costobject.material.name productname,"
            + "entryentity.costobject.configuredcode.number productconfigcode,"
            + "entryentity.costobject.tracknumber.number producttracknumber,entryentity.amount allocdiff";

    //差异计算结果：表头成本对象（产品）从分录物料转入的差异（物料的要素行，本期投入各差异类型金额）
    private static final String CHECKIN_FIELDS = "entryentity2.material2.number material,"
            + "entryentity2.material2.name materialname,entryentity2.configuredcode2.number configuredcode,"
            + "entryentity2.tracknumber2.number tracknumber,costobject.material.number product,"
            + "costobject.material.name productname,costobject.configuredcode.number productconfigcode,"
            + "costobject.tracknumber.number producttracknumber";

    private DiffCheckInQueryHelper() {
    }

    /**
     * Rows {material, materialname, [configuredcode, [tracknumber,]] product, productname, [productconfigcode,
     * [producttracknumber,]] allocdiff, checkindiff, diffamt}: the keys by the display model (1 material, 2 + configured
     * code, 3 + track number), the amounts of the chosen diff types summed (checked in: the current-period diff
     * columns of the material's element lines, datalinetype2 != "5"; P is a quantity and adds nothing), diffamt =
     * allocdiff - checkindiff; only rows with diffamt != 0 when showdiffonly.
     */
    public static DataSet queryDiff(DiffCheckInReportArgs args) {
        // The keys fix the columns and their order on both sides of the union below, and also the
        // grouping and the sort.
        String[] keys = getKeyFields(args.getDisplaymodel());
        List<String> diffTypes = getDiffTypes(args.getDiffTypes());
        Set<Long> classified = getClassifiedMaterials(args);

        List<QFilter> allocFilters = getCommonFilters(args, "material", classified);
        // This filter and the next both apply, so only the chosen amount types pass. With P alone
        // chosen, no allocation row passes.
        allocFilters.add(new QFilter("entryentity.difftype", "in", diffTypes));
        //差异数量（P）是数量，两边都只对金额类差异
        allocFilters.add(new QFilter("entryentity.difftype", "in", Arrays.asList(AMOUNT_DIFF_TYPES)));
        DataSet allocDs = QueryServiceHelper.queryDataSet(DiffCheckInQueryHelper.class.getName() + "_alloc",
                "sca_diffallocresult", ALLOC_FIELDS, allocFilters.toArray(new QFilter[0]), null);

        List<QFilter> checkinFilters = getCommonFilters(args, "entryentity2.material2", classified);
        checkinFilters.add(new QFilter("entryentity2.datalinetype2", "!=", "5"));
        StringBuilder checkinFields = new StringBuilder(CHECKIN_FIELDS);
        // Seeded with 0.0 so the expression stays valid and decimal when no amount type is chosen.
        // Nulls become 0.0 so one empty column does not blank the sum. With G and H chosen it
        // reads 0.0 + case when currorddiff2 is null then 0.0 else currorddiff2 end, plus the same
        // for currinvoicediff2.
        StringBuilder checkinSum = new StringBuilder("0.0");
        for (int i = 0; i < AMOUNT_DIFF_TYPES.length; i++) {
            if (diffTypes.contains(AMOUNT_DIFF_TYPES[i])) {
                String field = "curr" + AMOUNT_DIFF_FIELDS[i] + "2";
                checkinFields.append(",entryentity2.").append(field).append(' ').append(field);
                checkinSum.append(" + case when ").append(field).append(" is null then 0.0 else ").append(field)
                        .append(" end");
            }
        }
        // Each line is summed to one checkindiff before the union, and lines summing to 0 are
        // dropped. With P alone chosen every line is 0.0, so the report is empty.
        DataSet checkinDs = QueryServiceHelper.queryDataSet(DiffCheckInQueryHelper.class.getName() + "_checkin",
                "sca_diffcalcresult", checkinFields.toString(), checkinFilters.toArray(new QFilter[0]), null)
                .select(concat(keys, checkinSum + " checkindiff")).filter("checkindiff <> 0");

        // Each side fills the other side's amount with 0.0 so both have the same columns for the
        // union. Grouping then pairs them per key, so a key found on one side only shows 0 for the
        // other. Allocated 30 and checked in 25 give diffamt 5.
        DataSet ds = allocDs.select(concat(keys, "allocdiff", "0.0 checkindiff"))
                .union(checkinDs.select(concat(keys, "0.0 allocdiff", "checkindiff")))
                .groupBy(keys).sum("allocdiff").sum("checkindiff").finish()
                .addField("allocdiff - checkindiff", "diffamt");
        // Applied after grouping, so a key whose allocated and checked-in sums cancel is dropped
        // even when each side is non-zero.
        if (args.isShowdiffonly()) {
            ds = ds.filter("diffamt <> 0");
        }
        return ds.orderBy(keys);
    }

    /**
     * Any display model other than 2 or 3, null included, gives the material and product keys
     * only.
     */
    private static String[] getKeyFields(String displaymodel) {
        List<String> keys = new ArrayList<>(Arrays.asList(MATERIAL_KEYS));
        if ("2".equals(displaymodel) || "3".equals(displaymodel)) {
            keys.addAll(Arrays.asList(CONFIG_KEYS));
        }
        if ("3".equals(displaymodel)) {
            keys.addAll(Arrays.asList(TRACK_KEYS));
        }
        return keys.toArray(new String[0]);
    }

    /**
     * Null and blank entries are skipped and the rest trimmed. If none is left every type is used,
     * so an all-blank choice equals no choice.
     */
    private static List<String> getDiffTypes(String[] chosen) {
        List<String> types = new ArrayList<>();
        if (chosen != null) {
            for (String type : chosen) {
                if (type != null && !type.trim().isEmpty()) {
                    types.add(type.trim());
                }
            }
        }
        return types.isEmpty() ? ALL_DIFF_TYPES : types;
    }

    /** Org, cost account, period; the chosen materials and the materials of the chosen groups (null: no group rule). */
    private static List<QFilter> getCommonFilters(DiffCheckInReportArgs args, String materialField,
            Set<Long> classified) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", args.getOrgId()));
        filters.add(new QFilter("costaccount", "=", args.getCostaccountId()));
        filters.add(new QFilter("period", "=", args.getPeriod()));
        if (args.getMaterials() != null && !args.getMaterials().isEmpty()) {
            filters.add(new QFilter(materialField, "in", args.getMaterials()));
        }
        if (classified != null) {
            filters.add(new QFilter(materialField, "in", classified));
        }
        return filters;
    }

    /** The materials classified under the chosen groups of the standard; null when no group is chosen and the standard is the default one (or none). */
    private static Set<Long> getClassifiedMaterials(DiffCheckInReportArgs args) {
        List<Long> groups = args.getMaterialgroups() == null ? new ArrayList<Long>() : args.getMaterialgroups();
        Long std = args.getMaterialgrpstd();
        // On the right of || std is non-null, so comparing it with the long constant unboxes it
        // and compares values, not references.
        if (groups.isEmpty() && (std == null || std == DEFAULT_GROUP_STANDARD)) {
            return null;
        }
        // Returned even when empty, so a chosen group with no materials still adds a filter
        // instead of dropping the group rule.
        Set<Long> ids = new LinkedHashSet<>();
        // Groups chosen with no standard fall back to the default standard.
        DataSet ds = MaterialGroupHelper.getClassifiedMaterialDataSet(std == null ? DEFAULT_GROUP_STANDARD : std, groups);
        for (Row row : ds) {
            ids.add(row.getLong("material"));
        }
        ds.close();
        return ids;
    }

    /**
     * Keys come first, then the extra expressions in the order given.
     */
    private static String[] concat(String[] keys, String... more) {
        String[] all = Arrays.copyOf(keys, keys.length + more.length);
        System.arraycopy(more, 0, all, keys.length, more.length);
        return all;
    }
}
