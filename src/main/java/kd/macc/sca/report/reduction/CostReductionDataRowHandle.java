/*
 * Builds the rows of the cost reduction report from a source data set, driven by the options in
 * CostReductionRptParam and the shown key and quantity columns of the ReportDataCtx. doTransform
 * first swaps in a new material classification when one is chosen. It then pairs each selected
 * period's own figures with its year-to-date figures and rolls rows up by level and by category.
 * Last, it appends per-period subtotal and overall total rows and sorts the result. Every
 * aggregation goes through groupSumAndMaxDeal. Row-level work is handed to
 * CostReductionItemDealFunction for single-level views and to CostRedutionDealFuncyion and
 * CostRedutionCalcUnitAmtFunction for each product group.
 */
package kd.macc.sca.report.reduction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 还原成本处理
 */
public class CostReductionDataRowHandle implements IDataXTransform {

    private final Log logger = LogFactory.getLog(CostReductionDataRowHandle.class);

    private ReportDataCtx ctx;

    /**
     * Columns left out of the grouping key when rolling up to material category, so rows that
     * differ only by submaterial, leaf flag or tree path merge; GROUP_NO serves single-level views
     * and GROUP_NO_LEVEL level views.
     */
    private static final Set<String> GROUP_NO = Sets.newHashSet("submaterialauxprop","subbaseunit","submaterialnum", "submaterial",
            "isleaf", "treepath");
    private static final Set<String> GROUP_NO_LEVEL = Sets.newHashSet("submaterialauxprop","subbaseunit","submaterialnum", "submaterial",
            "isleaf", "treepath");
    /**
     * Column pairs summed into subtotal and total rows: current and cumulative always, transfer-in
     * and purchase only when the matching view option is on.
     */
    private static final List<String> CUR_ARR = Lists.newArrayList("curqty", "curamt");
    private static final List<String> SUM_ARR = Lists.newArrayList("sumqty", "sumamt");
    private static final List<String> TRAN_ARR = Lists.newArrayList("transinqty", "transinamt");
    private static final List<String> PUR_ARR = Lists.newArrayList("purqty", "puramt");

    private CostReductionRptParam costReductionRptParam;

    public CostReductionDataRowHandle(CostReductionRptParam costReductionRptParam, ReportDataCtx ctx){
        this.ctx = ctx;
        this.costReductionRptParam = costReductionRptParam;
    }

    /**
     * srcData must carry the columns named below, such as period, periodyear, element, currency,
     * curqty and curamt, plus submaterial and treepath where classification or single-level
     * folding applies.
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        logger.info("成本还原分项与分级报表数据处理开始");
        Long startTime = System.currentTimeMillis();

        //选择了物料分类 根据分类过滤数据
        if (costReductionRptParam.getMaterialGrpStdId() != 730148448254487552L
                || !CadEmptyUtils.isEmpty(costReductionRptParam.getMaterialGroup())) {

            // Runs when the classification standard differs from the fixed id or specific groups
            // were picked: any existing group/groupname is dropped and replaced by the group of
            // each submaterial, and the group-by removes duplicate material-to-group pairs before
            // the join.
            DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(costReductionRptParam.getMaterialGroup(), false, costReductionRptParam.getMaterialGrpStd(), false )
                    .select("materialgroup group,materialgroupname groupname,material")
                    .groupBy(new String[] { "group", "groupname", "material" }).finish();

            DataSetX materialDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(materialDataSet));


            srcData = srcData.removeFields(new String[] { "group", "groupname" });

            srcData = srcData.join(materialDataSetX).on("submaterial", "material")
                                                    .select(srcData.getRowMeta().getFieldNames(), new String[] { "group", "groupname" });

        }

        // Rows of the selected periods supply the current-period figures; the ids are joined with
        // commas straight into an in-clause.
        List<Long> periodIds = costReductionRptParam.getPeriodids();

        //查询当期数据
        DataSetX curPeriodDataSetX = srcData.filter("period in ("+StringUtils.join(periodIds.toArray(),',') +")");

        // Cumulative figures are keyed on every shown key except period, because they span several
        // periods and are restamped with the period they run up to.
        Set<String> groupCols = new HashSet<>(16);
        Set<String> showKeyCols = ctx.getShowKeyCols();
        Set<String> showQtyCols = ctx.getShowQtyCols();
        groupCols.addAll(showKeyCols);
        groupCols.remove("period");
        String[] keyCols = groupCols.toArray(new String[groupCols.size()]);

        //累计数据
        DataSetX yearPeriodDataSetX = srcData.groupBy(keyCols)
                .sum("curqty", "sumqty")
                .sum("curamt", "sumamt");


        // Only the schema of this grouping is used: filtering on 1=2 leaves an empty set with the
        // cumulative columns plus period, which seeds the union in the loop.
        DataSetX yearPeriodX = yearPeriodDataSetX.filter("1=2").addFields(new Field[] { new Field("period", DataType.LongType) }, new Object[] { 0L });

        Map<Long, Integer> periodYearMap = costReductionRptParam.getPeriodYearMap();

        for (Long periodId : periodIds) {
            Integer yearInt = periodYearMap.get(periodId);

            // Year-to-date sum for one selected period: rows of the same period year with period
            // id up to this one, curqty and curamt summed as sumqty and sumamt. For selected
            // periods 101 and 102 in year 5, period 101 gets rows of year 5 with period ≤ 101 and
            // period 102 those ≤ 102, each stamped with its own id.
            DataSetX yearPeriodTempX = srcData.filter("periodyear=" + yearInt + " and period<=" + periodId)
                    .groupBy(keyCols).sum("curqty", "sumqty").sum("curamt", "sumamt");

            yearPeriodTempX = yearPeriodTempX.addFields(new Field[] { new Field("period", DataType.LongType) }, new Object[] { periodId });

            yearPeriodX = DataSetXHelper.union(yearPeriodX, yearPeriodTempX);
        }
        // Current rows carry curqty/curamt and cumulative rows sumqty/sumamt; grouping this union
        // on all shown keys and summing the shown quantity columns merges them into one row per
        // key and period.
        DataSetX relDataSetX = DataSetXHelper.unionIfRowDiff(curPeriodDataSetX,yearPeriodX);


        String[] groupArr = showKeyCols.toArray(new String[showKeyCols.size()]);
        String[] sumArr = ctx.getShowQtyCols().toArray(new String[showQtyCols.size()]);
        DataSetX resultDataSetX = groupSumAndMaxDeal(relDataSetX, groupArr, sumArr, null);

        if (!costReductionRptParam.isLevelRpt()){
            // Without levels the level column leaves the key; after the mapping folds each tree
            // path to its first and last node, rows that now match are summed together.
            showKeyCols.remove("level");
            //当非分级多级显示时，sub相关信息置空。为0的子物料合计
            resultDataSetX = resultDataSetX.map(new CostReductionItemDealFunction());
            groupArr = showKeyCols.toArray(new String[showKeyCols.size()]);
            resultDataSetX = groupSumAndMaxDeal(resultDataSetX, groupArr, sumArr, null);

        }

        //过滤对应数据求和后都为0的行
        if (CadBgParamUtils.getCadParamForInt("reductviewzero", 1) == 1) {
            // Runs when the reductviewzero parameter is 1, its value when unset. Drops rows whose
            // current and cumulative quantity and amount are all zero.
            resultDataSetX = resultDataSetX.filter("curqty!=0 or sumqty!=0 or curamt!=0 or sumamt!=0");

        }


        if (costReductionRptParam.isOnlyMaterialType()){

            Set<String> groupSumCols = new HashSet<>(16);

            groupSumCols.addAll(showKeyCols);

            // Category roll-up sums over the submaterial, leaf and tree path columns, keeping the
            // remaining shown keys.
            if (costReductionRptParam.isLevelRpt()){
                groupSumCols.removeAll(GROUP_NO_LEVEL);
            }else{
                groupSumCols.removeAll(GROUP_NO);
            }

            sumArr = ctx.getShowQtyCols().toArray(new String[showQtyCols.size()]);
            String[] groupSumArr = groupSumCols.toArray(new String[groupSumCols.size()]);
            resultDataSetX = groupSumAndMaxDeal(resultDataSetX, groupSumArr, sumArr, null);
        }

        // Flags start at 0 for detail rows; subtotal and total rows set isperiodrow or istotalrow
        // to 1 below, and the final sort relies on these values.
        resultDataSetX = resultDataSetX.addFields(
                new Field[] { new Field("isproductrow", DataType.IntegerType),
                        new Field("isperiodrow", DataType.IntegerType),
                        new Field("istotalrow", DataType.IntegerType) }, new Object[] { 0, 0, 0 });


        // Each product within a period (material, aux property, model, base unit) reaches
        // CostRedutionDealFuncyion as one group together with the report options.
        resultDataSetX = resultDataSetX.groupBy(new String[] { "period", "periodyear", "materialnum", "material",
                "auxprop", "modelnum", "baseunit" }).reduceGroup(new CostRedutionDealFuncyion(costReductionRptParam));


        // Only the plain level view, not the category roll-up, gets the per-group unit amount
        // pass.
        if (costReductionRptParam.isLevelRpt() && !costReductionRptParam.isOnlyMaterialType()){
            resultDataSetX = resultDataSetX.groupBy(new String[] { "period", "periodyear", "materialnum", "material",
                    "auxprop", "modelnum", "baseunit" }).reduceGroup(new CostRedutionCalcUnitAmtFunction());
        }



        List<String> sumList = new ArrayList<>(10);

        sumList.addAll(CUR_ARR);
        sumList.addAll(SUM_ARR);
        //是否查看转入
        if (costReductionRptParam.getViewTransinCost()){
            sumList.addAll(TRAN_ARR);
        }
        //是否查看采购
        if (costReductionRptParam.getViewPurCost()){
            sumList.addAll(PUR_ARR);
        }

        //小计合计
        DataSetX productDataSetX = resultDataSetX.filter("element=0");

        // Subtotals come only from rows with element 0, one per period, year and currency,
        // labelled with the localized subtotal text and flagged isperiodrow=1.
        String smallStr = ResManager.loadKDString("小计", "CostReductionDataRowHandle_0",
                "macc-sca-report", new Object[0]);
        String totalStr = ResManager.loadKDString("合计", "CostReductionDataRowHandle_1",
                "macc-sca-report", new Object[0]);
        DataSetX periodSumDataSetx = groupSumAndMaxDeal(productDataSetX, new String[]{"period", "periodyear", "currency"},
                sumList.toArray(new String[0]), null)
                .addFields(new Field[]{new Field("elementname", DataType.StringType), new Field("isperiodrow", DataType.IntegerType)},
                new Object[]{smallStr, 1});
        // Within a year the cumulative columns take the maximum across periods instead of a sum,
        // because each period's figure already contains the earlier ones: periods holding 10 and
        // 25 would sum to 35, while max keeps 25. These yearly rows only feed the total.
        sumList.removeAll(SUM_ARR);
        DataSetX periodYearDataSetx = groupSumAndMaxDeal(periodSumDataSetx, new String[]{"periodyear", "currency"},
                sumList.toArray(new String[0]), SUM_ARR.toArray(new String[0]));

        // Cumulative columns return to the list so the total sums current figures and the yearly
        // cumulative values across years, per currency.
        sumList.addAll(SUM_ARR);
        DataSetX totalSumDataSetx = groupSumAndMaxDeal(periodYearDataSetx, new String[]{"currency"},
                sumList.toArray(new String[0]), null)
                .addFields(new Field[]{new Field("elementname", DataType.StringType),
                        new Field("istotalrow", DataType.IntegerType)},
                new Object[]{totalStr, 1});

        //是否只展现小计合计行
        if (costReductionRptParam.getOlnySumRow()){
            // Detail rows are emptied but the row schema is kept, so the unions below still line
            // up.
            resultDataSetX = resultDataSetX.filter("1=2");
        }


        //拼接小计、合计
        resultDataSetX = DataSetXHelper.unionIfRowDiff(resultDataSetX, periodSumDataSetx);
        // Only subtotal and total rows are appended; the yearly intermediate rows are not.
        resultDataSetX = DataSetXHelper.unionIfRowDiff(resultDataSetX, totalSumDataSetx);

        // Ascending istotalrow puts totals last and descending puts them first; within a period,
        // ascending isperiodrow places the subtotal after its detail rows.
        String isTop = "istotalrow";
        //合计放在顶部
        if (costReductionRptParam.getTopSumRow()){
            isTop = "istotalrow desc";
        }

        //是否按物料类别排序
        if (costReductionRptParam.isOnlyMaterialType()){
            if (costReductionRptParam.isLevelRpt()){
                // Category order: rows with a higher isproductrow come first within a material,
                // then by level in level views, then element and subelement descending.
                resultDataSetX = resultDataSetX.orderBy(new String[] { isTop, "period desc",
                        "isperiodrow", "materialnum", "auxprop", "isproductrow desc",
                        "level", "element desc", "subelement desc"});
            } else {
                resultDataSetX = resultDataSetX.orderBy(new String[] { isTop, "period desc",
                        "isperiodrow", "materialnum", "auxprop", "isproductrow desc",
                        "element desc", "subelement desc" });
            }

        }else{
            // Other views order each material's rows by tree path.
            resultDataSetX = resultDataSetX.orderBy(new String[] { isTop, "period desc", "isperiodrow", "materialnum", "auxprop", "treepath" });
        }
        logger.info("成本还原分项与分级报表数据处理结束，耗时：%s", new Object[] {System.currentTimeMillis() - startTime});
        return resultDataSetX;
    }

    /**
     * Groups on groupArr and chains a sum for every sumArr column, then a max for every maxArr
     * column, onto a single result.
     */
    private DataSetX groupSumAndMaxDeal(DataSetX srcDataSetX, String[] groupArr, String[] sumArr, String[] maxArr) {
        // An empty key has nothing to group on, so the call fails with a business exception.
        if (groupArr.length == 0) {
            throw new KDBizException("group field is null");
        }
        DataSetX dataDsx = null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupArr);
        if (sumArr != null) {
            for (String showQtyCol : sumArr) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.sum(showQtyCol);
                } else {
                    dataDsx = dataDsx.sum(showQtyCol);
                }
            }
        }
        if (maxArr != null) {
            for (String showQtyCol : maxArr) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.max(showQtyCol);
                } else {
                    dataDsx = dataDsx.max(showQtyCol);
                }
            }
        }
        // With no aggregate columns the source is returned unchanged and ungrouped.
        if (dataDsx == null) {
            return srcDataSetX;
        }
        return dataDsx;
    }


}
