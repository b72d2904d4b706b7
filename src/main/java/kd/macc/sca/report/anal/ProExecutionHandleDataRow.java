/*
 * Builds the detail and total rows of a production execution cost analysis as a transform over a
 * distributed data set. Source rows first gain cost-object attributes, released quantity and
 * completion quantity. They are then joined to actual cost read from material allocation, resource
 * absorption and absorption adjustment bills, and optionally to plan and standard cost. The
 * branches are unioned and collapsed in up to three group-by passes, and per-group total rows
 * flagged by sumrow are appended. relationCostObjectDataSetX must run first because it stores
 * cost-object and production-order ids on the shared parameter object that later filters read. The
 * standard-cost branch commits the job part-way so the rows can be read back and sent to a remote
 * material-cost service in chunks.
 */
package kd.macc.sca.report.anal;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DataSetXHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description: 二次加工处理数据
 */
public class ProExecutionHandleDataRow implements IDataXTransform {

    /**
     * Logs the start and end of each lookup stage so a slow stage can be found in the log.
     */
    private final Log logger = LogFactory.getLog(ProExecutionHandleDataRow.class);
    /** 上下文*/
    private ReportDataCtx ctx;
    /** 二次合计过滤列 */
    private String[] sumGroupCols = new String[]{
            "costobject", "product", "costobjectnumber", "configuredcode", "currency", "bizstatus",
            "srcbillnumber", "srcbillrow", "tracknumber", "tracknumbernum", "unit", "inputqty", "outputqty", "outputqtysum"
    };

    /**
     * Columns dropped from the source rows before they are joined to current standard cost, so
     * that the standard side supplies them without a name clash; the list ends with the current
     * standardqty and standardamt.
     */
    private static String[] removeFields_Std = {
            "baseunit", "precision", "mfgelement", "mfgsubelement","mat","matname", "matnum", "matunit",
            "resource", "resourcenum", "resourcename", "matresource", "matresourcenum","standardqty", "standardamt"
    };
    /**
     * Same list as removeFields_Std but ending with the last-version columns, used when
     * getSrcDataStandard runs with isQueryLast true.
     */
    private static String[] removeFields_Std_Last = {
            "baseunit", "precision", "mfgelement", "mfgsubelement","mat","matname", "matnum", "matunit",
            "resource", "resourcenum", "resourcename", "matresource", "matresourcenum","laststandardqty", "laststandardamt"
    };
    /**
     * Columns taken from the current standard-cost side of the join; the four date columns are
     * kept only for the validity filter in getSrcDataStandard and are removed right after it.
     */
    private static String[] queryFields_Std = {
            "baseunit", "precision", "mfgelement", "mfgsubelement","mat","matname", "matnum", "matunit",
            "resource", "resourcenum", "resourcename", "matresource", "matresourcenum","standardqty", "standardamt",
            "effectdate", "expdate","effectdateunit","expdateunit"
    };
    /**
     * Columns taken from the last-version standard side; it has no date columns because
     * last-version rows are not filtered by audit date.
     */
    private static String[] queryFields_Std_Last = {
            "baseunit", "precision", "mfgelement", "mfgsubelement","mat","matname", "matnum", "matunit",
            "resource", "resourcenum", "resourcename", "matresource", "matresourcenum","laststandardqty", "laststandardamt"
    };
    /**
     * Cost-object columns that relationCostObjectDataSetX takes from cad_costobject; any of them
     * already in the source rows is removed first so each name appears once after the join.
     */
    private static String[] costObject_Query = {
            "costobject", "probill", "auxpty", "projectnumber", "lot", "configuredcode", "tracknumber", "precision", "basprecision"
    };
    /**
     * Shared query parameters. relationCostObjectDataSetX writes the cost-object and
     * production-order ids into this object, and the later filter builders read them, so the call
     * order in doTransform matters.
     */
    private ProExecutionCostAnalParam proExecutionCostAnalParam;

    /**
     * Both arguments are kept by reference; ctx supplies the current job session that turns ORM
     * queries and local DataSets into DataSetX inputs.
     */
    public ProExecutionHandleDataRow(ProExecutionCostAnalParam proExecutionCostAnalParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.proExecutionCostAnalParam = proExecutionCostAnalParam;
    }

    /**
     * Runs the whole pipeline. Cost-object ids must be set before the input, output and
     * actual-cost queries filter on them. The standard branch commits the job, so everything built
     * on srcData before it is run at that point.
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // 关联成本核算对象id
        srcData = this.relationCostObjectDataSetX(srcData);
        // 关联产品下达数量
        srcData = this.relationInputDataSetX(srcData);
        // 关联产品完工数量
        srcData = this.relationOutputDataSetX(srcData);
        // Adds the last-plan and last-standard columns with zero so the actual branch has the same
        // columns as the plan and standard branches that fill them; the sums below then add zero
        // for branches that never set them.
        srcData = srcData.addFields(new Field[]{
                new Field("lastplanqty", DataType.BigDecimalType),
                new Field("lastplanamt", DataType.BigDecimalType),
                new Field("laststandardqty", DataType.BigDecimalType),
                new Field("laststandardamt", DataType.BigDecimalType)
        }, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

        // 关联实际成本
        DataSetX actualDataSetX = this.relationActualDataSetX(srcData).map(new ProExecutionNullFunction("1"));

        // 第一次合并过滤分组列
        Set<String> groupCols = new HashSet<>(16);
        // 组装过滤列
        Set<String> showKeyCols = ctx.getShowKeyCols();
        // First-pass key: the displayed key columns plus precision, the quantities, the sumrow
        // flag and the completion-bill fields sourcebill and srcauditdate, so rows from different
        // completion bills stay in separate groups.
        groupCols.addAll(showKeyCols);
        groupCols.add("precision");
        groupCols.add("basprecision");
        groupCols.add("inputqty");
        groupCols.add("outputqty");
        groupCols.add("outputqtysum");
        groupCols.add("sumrow");
        groupCols.add("srcauditdate");
        groupCols.add("sourcebill");
        String[] keyCols = groupCols.toArray(new String[groupCols.size()]);
        // 计划成本、标准成本
        if (proExecutionCostAnalParam.getShowPlanCost() || proExecutionCostAnalParam.getShowStandardCost()){
            // Resource-unit rows are loaded once and shared by the plan and standard branches; the
            // plan branch gets copies so the originals stay readable for the standard branch.
            DataSet resUnitDataSet = getResoureUnitDataSet(false);
            // The last variant keeps only rate bills whose expiry equals the default expiry date
            // and has no validity columns.
            DataSet resUnitDataSetLast = getResoureUnitDataSet(true);
            // 计划成本
            if (proExecutionCostAnalParam.getShowPlanCost()) {
                // Each branch is mapped with its own tag argument: "1" for actual, "2" for plan,
                // "3" for standard, and "0" after the union.
                DataSetX planDataSetX = this.relationPlanDataSetX(srcData, resUnitDataSet.copy(), resUnitDataSetLast.copy()).map(new ProExecutionNullFunction("2"));
                // Plan rows are unioned with the actual rows; rows that share a key are merged by
                // the first group-by below.
                actualDataSetX = DataSetXHelper.union(actualDataSetX, planDataSetX);
            }
            // 标准成本
            if (proExecutionCostAnalParam.getShowStandardCost()) {
                DataSetX standardDataSetX = this.relationStandardDataSetX(srcData, resUnitDataSet, resUnitDataSetLast).map(new ProExecutionNullFunction("3"));
                actualDataSetX = DataSetXHelper.union(actualDataSetX, standardDataSetX);
            } else {
                // When standard cost is not shown, only copies of the two unit DataSets were
                // consumed, so the originals are closed here; otherwise relationStandardDataSetX
                // consumes them.
                resUnitDataSet.close();
                resUnitDataSetLast.close();
            }
        }

        // 第一次合并求和
        actualDataSetX = actualDataSetX.map(new ProExecutionNullFunction("0"));
        // First pass sums every amount and quantity per key, so actual, plan and standard rows
        // with the same key become one row.
        actualDataSetX = actualDataSetX.groupBy(keyCols)
                .sum("actualqty")
                .sum("actualamt")
                .sum("sumplanqty")
                .sum("sumplanamt")
                .sum("sumstandardqty")
                .sum("sumstandardamt")
                .sum("planqty")
                .sum("planamt")
                .sum("planamtdiff")
                .sum("standardqty")
                .sum("standardamt")
                .sum("standardamtdiff")
                .sum("lastplanqty")
                .sum("lastplanamt")
                .sum("laststandardqty")
                .sum("laststandardamt")
                .sum("planqtydiff")
                .sum("standardqtydiff")
                .sum("planstandardqtydiff")
                .sum("planstandardamtdiff")
        ;
        // Amount precision from the parameters is passed to ProExecutionClacDealFunction, which
        // maps every row after each aggregation; its flag is false here and for total rows, and
        // true after the second pass.
        int amtPrecision = proExecutionCostAnalParam.getAmtPrecision();
        actualDataSetX = actualDataSetX.map(new ProExecutionClacDealFunction(false, amtPrecision));

        // 第二次过滤分组列
        groupCols.remove("sourcebill");
        groupCols.remove("srcauditdate");
        groupCols.remove("inputqty");
        groupCols.remove("outputqty");
        groupCols.remove("outputqtysum");
        // Example: two completion bills of 30 and 20 for one cost object give two first-pass rows
        // that repeat the same actual amount and the same total outputqtysum of 50. Taking max
        // keeps 50 and the actual amount once, and outputqty becomes 30. Plan and standard
        // figures, which can differ per bill through the audit-date filter, are summed.
        keyCols = groupCols.toArray(new String[groupCols.size()]);

        // 第二次合并求和
        actualDataSetX = actualDataSetX.groupBy(keyCols)
                .max("inputqty")
                .max("outputqty")
                .max("outputqtysum")
                .max("actualqty")
                .max("actualamt")
                .max("sumplanqty")
                .max("sumplanamt")
                .max("sumstandardqty")
                .max("sumstandardamt")
                .sum("planqty")
                .sum("planamt")
                .sum("planamtdiff")
                .sum("standardqty")
                .sum("standardamt")
                .sum("standardamtdiff")
                .sum("lastplanqty")
                .sum("lastplanamt")
                .sum("laststandardqty")
                .sum("laststandardamt")
                .sum("planqtydiff")
                .sum("standardqtydiff")
                .sum("planstandardqtydiff")
                .sum("planstandardamtdiff")
        ;
        // Second mapping, with the flag set to true, once values are final for each displayed key.
        actualDataSetX = actualDataSetX.map(new ProExecutionClacDealFunction(true, amtPrecision));

        // Only when standard cost is shown, a third pass removes the four material columns from
        // the key and takes the maximum of each measure, so rows that differ only in material
        // collapse into one. Removing a column that the key never had leaves the set unchanged.
        if (proExecutionCostAnalParam.getShowStandardCost()){
            // 第三次过滤分组列
            groupCols.remove("mat");
            groupCols.remove("matnum");
            groupCols.remove("matname");
            groupCols.remove("matunit");
            // Key for the third pass: the second-pass key without mat, matnum, matname and
            // matunit.
            keyCols = groupCols.toArray(new String[groupCols.size()]);

            // 第三次合并取最大值
            actualDataSetX = actualDataSetX.groupBy(keyCols)
                    .max("inputqty")
                    .max("outputqty")
                    .max("outputqtysum")
                    .max("actualqty")
                    .max("actualamt")
                    .max("sumplanqty")
                    .max("sumplanamt")
                    .max("sumstandardqty")
                    .max("sumstandardamt")
                    .max("planqty")
                    .max("planamt")
                    .max("planamtdiff")
                    .max("standardqty")
                    .max("standardamt")
                    .max("standardamtdiff")
                    .max("lastplanqty")
                    .max("lastplanamt")
                    .max("laststandardqty")
                    .max("laststandardamt")
                    .max("planqtydiff")
                    .max("standardqtydiff")
                    .max("planstandardqtydiff")
                    .max("planstandardamtdiff")
            ;
        }
        // 合计行分组列
        DataSetX sumDataSetX = actualDataSetX.groupBy(sumGroupCols)
                .sum("actualamt")
                .sum("sumplanamt")
                .sum("sumstandardamt")
                .sum("planamt")
                .sum("planqtydiff")
                .sum("planamtdiff")
                .sum("standardamt")
                .sum("standardqtydiff")
                .sum("standardamtdiff")
                .sum("planstandardqtydiff")
                .sum("planstandardamtdiff")
                .addFields(new Field[]{
                        new Field("sumrow", DataType.IntegerType)
                }, new Object[]{1});

        // Total rows hold only the sumGroupCols keys, the summed amounts and sumrow = 1.
        // addRowDiff gives them every other detail column with a type default and puts the columns
        // in the detail rows' order so the union lines up.
        sumDataSetX = addRowDiff(actualDataSetX, sumDataSetX);
        // Total rows get the same precision mapping as first-pass rows, with the flag false.
        sumDataSetX = sumDataSetX.map(new ProExecutionClacDealFunction(false, amtPrecision));
        // 合计合并
        actualDataSetX = DataSetXHelper.unionIfRowDiff(actualDataSetX, sumDataSetX);
        return actualDataSetX;
    }

    /**
     * @Description: 获取资源单位、精度,兼容处理子要素费用可视化
     * @return: kd.bos.algo.DataSet
     */
    private DataSet getResoureUnitDataSet(Boolean isLast) {
        // Reads resource-rate bills of the report's cost type whose billstatus is "C"; with isLast
        // it keeps only bills whose expiry equals DateUtils.getDeFaultExpDate().
        Long costTypeId = proExecutionCostAnalParam.getCostTypeId();
        QFilter qFilter = new QFilter("costtype", QCP.equals, costTypeId);
        qFilter.and("billstatus", QCP.equals, "C");
        if (isLast){
            qFilter.and(new QFilter("expdate", QCP.equals, DateUtils.getDeFaultExpDate()));
        }

        // Header query: each row gets constant resourceunit and resprecision values from the query
        // itself, and the bill's validity dates are renamed effectdateunit and expdateunit so they
        // do not clash with cost validity dates.
        String queryFields = "resource,subelement,10 as resourceunit,2 as resprecision,effectdate effectdateunit,expdate expdateunit";
        DataSet dataSet = QueryServiceHelper.queryDataSet("getResoureUnitDataSet",
                "cad_resourcerate", queryFields, qFilter.toArray(), null);

        // Entry-level query on the same bills takes each entry's attasubelement as subelement, so
        // one rate bill can match its header subelement and each attached subelement.
        String queryEntryFields
                = "resource,entryentity.attasubelement subelement,10 as resourceunit,2 as resprecision,effectdate effectdateunit,expdate expdateunit";
        // Entry rows whose subelement is not positive, such as a null subelement, are dropped so
        // empty entries add nothing to the union.
        DataSet dataSetEntry = QueryServiceHelper.queryDataSet("getResoureUnitDataSet",
                "cad_resourcerate", queryEntryFields, qFilter.toArray(), null).filter("subelement>0");
        // Union of header rows and entry rows; both queries select the same six columns, so the
        // union lines up.
        dataSet = DataSetUtils.union(dataSet, dataSetEntry);
        // The last variant keeps only resource, subelement, unit and precision, so the distinct
        // below also collapses rows that differed only in validity dates.
        if (isLast){
            dataSet = dataSet.select("resource,subelement,resourceunit,resprecision");
        }

        // Distinct removes duplicate rows, for example when the header and an entry name the same
        // subelement, so later left joins on resource and subelement do not repeat rows because of
        // them.
        return dataSet.distinct();

    }

    /**
     * @Description: 组装物料成本查询参数
     * @param resultDs
     * @param isQueryLast
     * @return: java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    private List<Map<String, Object>> getMatCostParams(DataSet resultDs, Boolean isQueryLast){
        // Last-version requests all use a date one year ahead of now instead of the row's audit
        // date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 1);
        Date curDate = c.getTime();
        Long invOrgId = proExecutionCostAnalParam.getInvOrg();
        List<Map<String, Object>> params = new ArrayList<>(10);
        Map<String, Object> param = new HashMap<>(8);
        // Consumes resultDs fully and builds one parameter map per row, so duplicate rows produce
        // duplicate requests.
        while (resultDs.hasNext()) {
            Row row = resultDs.next();
            param = new HashMap<>(8);
            Date date = row.getDate("srcauditdate");
            // Current-version rows without an audit date are skipped because their date would be
            // null; last-version rows always use curDate, so none of them is skipped.
            if (date == null && !isQueryLast) {
                continue;
            }
            // uniqueID carries the cost object id; getSrcDataStandard reads the service result by
            // this id as a string.
            param.put("uniqueID", row.getLong("costobject"));
            param.put("invorg", invOrgId);
            param.put("date", isQueryLast ? curDate : date);
            param.put("material", row.getLong("product"));
            param.put("assist", row.getLong("auxpty"));
            param.put("configuredcode", row.getLong("configuredcode"));
            param.put("tracknumber", row.getLong("tracknumber"));
            param.put("lot", row.getString("lot"));
            param.put("project", row.getLong("projectnumber"));
            params.add(param);
        }
        return params;
    }

    /**
     * Column layout for the rows built from the service result in getSrcDataStandard. The order
     * must match the eleven values added per row there: material becomes product, submaterial
     * becomes mat, qty becomes standardqty and stdprice becomes standardamt.
     */
    private RowMeta getRowMeta() {
        Field[] fields = new Field[]{
                new Field("costobject", DataType.LongType),
                new Field("mfgelement", DataType.LongType),
                new Field("mfgsubelement", DataType.LongType),
                new Field("product", DataType.LongType),
                new Field("mat", DataType.LongType),
                new Field("resource", DataType.LongType),
                new Field("datatype", DataType.StringType),
                new Field("standardqty", DataType.BigDecimalType),
                new Field("standardamt", DataType.BigDecimalType),
                new Field("effectdate", DataType.DateType),
                new Field("expdate", DataType.DateType)
        };
        return new RowMeta(fields);
    }

    /**
     * @Description: 获取标准成本并关联源数据
     * @param resultDs
     * @param isQueryLast
     * @return: kd.bos.algox.DataSetX
     */
    private DataSetX getSrcDataStandard(DataSet resultDs, Boolean isQueryLast, DataSetX  srcData, DataSet resUnitDataSet){
        // 按成本对象分批次,接口查询成本
        List<Map<String, Object>> params = getMatCostParams(resultDs, isQueryLast);
        // Org and cost account come from the parameters and are sent with every chunk of requests.
        Long org = proExecutionCostAnalParam.getOrgId();
        Long costAccount = proExecutionCostAnalParam.getCostAccountId();
        // datatype "3" is sent to the service; from its answer only entries whose datatype is "2"
        // or "4" are kept below.
        String datatype = "3";
        List<Object[]> dataSetList = new ArrayList<>(10);
        Set<Long> matId = new HashSet<>(16);
        Set<Long> resourceId = new HashSet<>(16);

        // Requests are sent in chunks of at most 10000; for example, 25000 maps give three calls
        // of 10000, 10000 and 5000.
        List<List<Map<String, Object>>> partyParams = Lists.partition(new ArrayList<>(params), 10000);
        for (List<Map<String, Object>> partyParam : partyParams) {
            Set<Long> costObjectIds = new HashSet<>(16);
            // Cost-object ids of this chunk; a cost object with several request maps appears once,
            // so its result list is read once per chunk.
            partyParam.forEach(e-> costObjectIds.add(Long.valueOf(e.get("uniqueID") + "")));

            // One service call per chunk; the returned map is keyed by cost object id.
            Map<String, List<Map<String, Object>>> result = getMatCost(org, costAccount, partyParam, datatype);
            for (Long costObjectId : costObjectIds) {

                // The result map is keyed by the cost object id as a string; cost objects without
                // a result list are skipped.
                List<Map<String, Object>> dataList = result.get(costObjectId + "");
                if(CadEmptyUtils.isEmpty(dataList)){
                    continue;
                }
                for (Map<String,Object> map : dataList) {
                    // 只取数据类型为2和4的数据
                    if (!"2".equals(map.get("datatype")) && !"4".equals(map.get("datatype"))){
                        continue;
                    }
                    List<Object> temp = new ArrayList<>(16);
                    // Material, submaterial and resource ids are collected for the lookups below;
                    // Long.valueOf on the string form throws NumberFormatException if any of these
                    // values is null.
                    matId.add(Long.valueOf(map.get("material") + ""));
                    matId.add(Long.valueOf(map.get("submaterial") + ""));
                    resourceId.add(Long.valueOf(map.get("resource") + ""));
                    // Values are added in getRowMeta order, so this list and that field array must
                    // change together.
                    temp.add(costObjectId);
                    temp.add(map.get("element"));
                    temp.add(map.get("subelement"));
                    temp.add(map.get("material"));
                    temp.add(map.get("submaterial"));
                    temp.add(map.get("resource"));
                    temp.add(map.get("datatype"));
                    temp.add(map.get("qty"));
                    temp.add(map.get("stdprice"));
                    temp.add(map.get("effectdate"));
                    temp.add(map.get("expdate"));

                    dataSetList.add(temp.toArray());
                }
            }

        }

        // Builds a local DataSet from the collected arrays with the schema from getRowMeta.
        DataSet dataSetTemp = Algo.create("mn").createDataSet(dataSetList.iterator(), getRowMeta());
        // 关联物料
        List<QFilter> matFilters = new ArrayList<>(10);
        // One in-filter covers both product and submaterial ids, so bd_material is queried once
        // for both joins below.
        matFilters.add(new QFilter("id", QCP.in, matId));
        DataSet matDataSet = QueryServiceHelper.queryDataSet("queryMatInfo",
                "bd_material", "id,number,name,baseunit,baseunit.precision precision",
                matFilters.toArray(new QFilter[0]), null);
        // First join uses a copy of matDataSet to get the product's unit, precision, name and
        // number; the second join on mat consumes the original for the submaterial's values.
        dataSetTemp = dataSetTemp
                .leftJoin(matDataSet.copy()).on("product", "id")
                .select(dataSetTemp.getRowMeta().getFieldNames(), new String[]{"baseunit unit", "precision unitprecision","name productname", "number productnum"}).finish();
        dataSetTemp = dataSetTemp
                .leftJoin(matDataSet).on("mat", "id")
                .select(dataSetTemp.getRowMeta().getFieldNames(),
                        new String[]{"name matname", "number matnum", "baseunit matunit", "precision matprecision"}).finish();
        // 关联资源
        List<QFilter> resFilters = new ArrayList<>(10);
        // Resource ids from all kept entries limit the mpdm_resources query.
        resFilters.add(new QFilter("id", QCP.in, resourceId));
        DataSet resourceDataSet = QueryServiceHelper.queryDataSet("queryResourcetInfo",
                "mpdm_resources", "id,number,name",
                resFilters.toArray(new QFilter[0]), null);
        // Left join keeps entries without a resource; their resource name and number stay null.
        dataSetTemp = dataSetTemp
                .leftJoin(resourceDataSet).on("resource", "id")
                .select(dataSetTemp.getRowMeta().getFieldNames(), new String[]{"name resourcename", "number resourcenum"}).finish();

        // 组装字段
        String fields = "costobject,mfgelement,mfgsubelement,product,unit,"
                + "mat,matname,matnum,matunit,resource,resourcenum,resourcename,"
                + "case when datatype = '4' then matunit when resource is not null and resource>0 then resourceunit else unit end baseunit,"
                + "case when datatype = '4' then matprecision when resource is not null and resource>0 then resprecision else unitprecision end precision,"
                + "case when datatype = '4' then matnum when resource is not null and resource>0 then resourcenum else productnum end matresourcenum,"
                + "case when datatype = '4' then matname when resource is not null and resource>0 then resourcename else productname end matresource,"
                + "standardqty,standardamt,effectdate,expdate,effectdateunit,expdateunit";
        // The CASE columns pick unit, precision, number and name by row kind: datatype "4" takes
        // the submaterial's, a positive resource takes the rate's unit and the resource's number
        // and name, otherwise the product's. For example, datatype "2" with resource 0 shows the
        // product unit. The last variant renames the standard columns and drops the dates.
        if(isQueryLast) {
            fields = "costobject,mfgelement,mfgsubelement,product,unit,"
                    + "mat,matname,matnum,matunit,resource,resourcenum,resourcename,"
                    + "case when datatype = '4' then matunit when resource is not null and resource>0 then resourceunit else unit end baseunit,"
                    + "case when datatype = '4' then matprecision when resource is not null and resource>0 then resprecision else unitprecision end precision,"
                    + "case when datatype = '4' then matnum  when resource is not null and resource>0 then resourcenum else productnum end matresourcenum,"
                    + "case when datatype = '4' then matname when resource is not null and resource>0 then resourcename else productname end matresource,"
                    + "standardqty laststandardqty,standardamt laststandardamt";
            // resUnitDataSet is the last variant here, which has no validity columns, so only unit
            // and precision are joined.
            dataSetTemp = dataSetTemp
                    .leftJoin(resUnitDataSet).on("resource", "resource").on("mfgsubelement", "subelement")
                    .select(dataSetTemp.getRowMeta().getFieldNames(), new String[]{
                            "resourceunit", "resprecision"
                    }).finish();
        }else{
            // The current variant also brings the rate bill's validity dates, used by the
            // audit-date filter below.
            dataSetTemp = dataSetTemp
                    .leftJoin(resUnitDataSet).on("resource", "resource").on("mfgsubelement", "subelement")
                    .select(dataSetTemp.getRowMeta().getFieldNames(), new String[]{
                            "resourceunit", "resprecision", "effectdateunit", "expdateunit"
                    }).finish();
        }
        // Reduces the rows to the chosen field list, applying the CASE columns.
        dataSetTemp = dataSetTemp.select(fields);

        // The local DataSet becomes an input of the current job so it can be joined with the
        // distributed source rows.
        DataSetX standardDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(dataSetTemp));
        // 关联实际数据和标准数据
        DataSetX srcDataStandard = srcData.
                removeFields(isQueryLast ? removeFields_Std_Last : removeFields_Std);
        // Inner join on cost object and product: source rows without standard cost are dropped
        // from this branch, and a source row that matches several standard entries yields one row
        // per entry.
        srcDataStandard = srcDataStandard.
                join(standardDataSetX)
                .on("costobject", "costobject")
                .on("product", "product")
                .select(srcDataStandard.getRowMeta().getFieldNames(),
                        isQueryLast ? queryFields_Std_Last : queryFields_Std);
        // Current rows keep only standard entries valid on the completion audit date and, when a
        // resource rate matched, valid under that rate too. For example, audit day 10 in a
        // standard window from day 1 to day 31 with no matching rate passes.
        if (!isQueryLast){
            srcDataStandard = srcDataStandard.filter("srcauditdate>=effectdate and srcauditdate<=expdate "
                    + "and(effectdateunit is null or (srcauditdate>=effectdateunit and srcauditdate<=expdateunit))");
            // The dates are only needed for the filter, so they are removed to keep the branch's
            // columns aligned with the others.
            srcDataStandard = srcDataStandard.removeFields(new String[]{"effectdate", "expdate","effectdateunit","expdateunit"});
        }
        return srcDataStandard;
    }

    /**
     * @Description: 获取物料成本
     * @param orgId
     * @param costAccountId
     * @param partyParam
     * @param datatype
     * @return: java.util.Map<java.lang.String,java.util.List<java.util.Map<java.lang.String,java.lang.Object>>>
     */
    private Map<String, List<Map<String, Object>>> getMatCost(Long orgId, Long costAccountId,
                                                              List<Map<String, Object>> partyParam, String datatype){
        //调用公共接口获取物料成本
        Map<String, List<Map<String, Object>>> result = (Map<String, List<Map<String, Object>>>) DispatchServiceHelper
                .invokeBizService("macc", "cad",
                        "MatCostInfoPriceService", "getMatCost",
                        new Object[]{partyParam, orgId, costAccountId, datatype, "sca"});
        // Returns the service map unchanged; getSrcDataStandard calls get on it, so a null result
        // would fail there with a NullPointerException.
        return result;
    }

    /**
     * Standard cost needs concrete rows to build the service requests, so this method runs the
     * pipeline so far: srcData is written to an output, the job is committed with a 60-minute
     * limit, and the rows are read back by output id.
     */
    private DataSetX relationStandardDataSetX(DataSetX srcData, DataSet resUnitDataSet,DataSet resUnitDataSetLast) {
        logger.info("获取标准成本结构信息开始");
        JobSession currentJob = ctx.getCurrentJob();
        // 先执行先前计算，提交并拿到数据
        DataSetOutput dataSetOutput = new DataSetOutput(srcData.getRowMeta());
        // The output id is taken before the output is attached; it is the handle used to read the
        // rows after commit.
        String resultId = dataSetOutput.getId();
        srcData.output(dataSetOutput);
        try {
            // Timeout exceptions from the commit reach the caller unchanged.
            currentJob.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }
        DataSet resultDs = currentJob.readDataSet(resultId);
        // The read-back rows feed two request sets. The last version uses a copy so the original
        // can feed the current version, and srcData is the join side in both.
        DataSetX srcDataStandardLast = this.getSrcDataStandard(resultDs.copy(), true, srcData, resUnitDataSetLast);
        DataSetX srcDataStandard = this.getSrcDataStandard(resultDs, false, srcData, resUnitDataSet);

        // Union of last and current rows: last rows carry standard cost in the laststandard
        // columns, and current rows carry it in standardqty and standardamt.
        DataSetX dataX = DataSetXHelper.union(srcDataStandardLast, srcDataStandard);
        logger.info("获取标准成本结构信息结束");
        return dataX;
    }


    /**
     * @description:关联计划成本
     * @param srcData  源数据
     * @param resUnitDataSet 子要素费用可视化参数
     * @return kd.bos.algox.DataSetX
     */
    private DataSetX relationPlanDataSetX(DataSetX srcData, DataSet resUnitDataSet, DataSet resUnitDataSetLast) {
        logger.info("获取计划成本结构信息开始");
        // 获取计划成本
        List<QFilter> filters = new ArrayList<>(10);
        // Filters shared by the current and last plan queries: org, optional manufacturing org,
        // cost type, the production-order ids stored by relationCostObjectDataSetX, and billstatus
        // "B".
        Long orgId = proExecutionCostAnalParam.getOrgId();
        filters.add(new QFilter("org", QCP.equals, orgId));
        // 制造组织
        Long manuOrgId = proExecutionCostAnalParam.getManuOrgId();
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            filters.add(new QFilter("manuorg", QCP.equals, manuOrgId));
        }
        // 成本类型
        Long costTypeId = proExecutionCostAnalParam.getCostTypeId();
        filters.add(new QFilter("costtype", QCP.equals, costTypeId));
        // 生产订单
        filters.add(new QFilter("orderentryid", QCP.in, proExecutionCostAnalParam.getProBillIds()));
        // 单据状态
        filters.add(new QFilter("billstatus", QCP.equals, "B"));

        // 获取子物料信息
        DataSet planCostMaterialDs = QueryServiceHelper.queryDataSet("getPlanCostMaterial",
                "sca_plancostcalcresult", "material,entryentity.submaterial submaterial", filters.toArray(new QFilter[0]), null);
        // Collects product and submaterial ids of every matching plan result so bd_material is
        // queried once for both joins; the loop consumes planCostMaterialDs.
        Set<Long> materialIds = new HashSet<>(16);
        for (Row row : planCostMaterialDs) {
            materialIds.add(row.getLong("material"));
            materialIds.add(row.getLong("submaterial"));
        }

        // 计算依据：0-产品
        String queryFields
                = "orderentryid,entryentity.subelement mfgsubelement,material product,entryentity.submaterial mat,"
                + "entryentity.resource resource,entryentity.resource.number resourcenum,entryentity.resource.name resourcename,entryentity.calcbasis calcbasis,"
                + "entryentity.needqty srcqty,entryentity.needqty needqty,entryentity.needamount srcamount,entryentity.needamount needamount,effectdate,expdate";
        // The in-filter on the collected ids limits bd_material to materials that appear in the
        // plan results.
        QFilter matQFilter = new QFilter("id", QCP.in, materialIds);
        DataSet matDataSet = QueryServiceHelper.queryDataSet("queryMatBaseInfo", "bd_material",
                "id,number,name,baseunit,baseunit.precision precision", matQFilter.toArray(), null);
        // eleFilters stays empty, so every cad_elementdetail row is read for the
        // subelement-to-element lookup.
        List<QFilter> eleFilters = new ArrayList<>(10);
        // 关联要素、子要素
        OrmInput eleRelDataSet = new OrmInput("queryElementRelDataSetX",
                "cad_elementdetail", "element mfgelement,subelement",
                eleFilters.toArray(new QFilter[0]));

        // 关联数据
        DataSetX srcDataPlanLast = this.getSrcDataPlanLast(srcData, filters, queryFields, resUnitDataSetLast, matDataSet.copy());

        // The last variant received a copy of matDataSet and the current one consumes the
        // original, so each is read once.
        DataSetX srcDataPlan = this.getSrcDataPlan(srcData, filters, queryFields, resUnitDataSet, matDataSet);

        // 合并数据
        DataSetX dataX = DataSetXHelper.union(srcDataPlanLast, srcDataPlan);

        // 关联要素
        DataSetX eleRelDataSetX = ctx.getCurrentJob().fromInput(eleRelDataSet);
        // Plan rows carry only a subelement, so the element is looked up by subelement. With the
        // left join, rows without a mapping keep a null element, and a subelement mapped to
        // several elements repeats the row.
        logger.info("获取计划成本结构信息结束");
        dataX = dataX.leftJoin(eleRelDataSetX).on("mfgsubelement", "subelement")
                .select(dataX.getRowMeta().getFieldNames(), new String[]{"mfgelement"});
        return dataX;
    }

    /**
     * @Description: 获取计划成本并关联源数据
     * @param srcData
     * @param filters
     * @param queryFields
     * @param resUnitDataSet
     * @param matDataSet
     * @return: kd.bos.algox.DataSetX
     */
    private DataSetX getSrcDataPlan(DataSetX srcData, List<QFilter> filters,
                                            String queryFields, DataSet resUnitDataSet, DataSet matDataSet) {
        // Rows with calcbasis '0' take the product as the material and the rate's unit and
        // precision with the resource's number and name; any other calcbasis takes the
        // submaterial's values. For example, a submaterial row shows that submaterial's number as
        // matresourcenum.
        String fields = "orderentryid,mfgsubelement,product,unit,"
                + "case when calcbasis = '0' then product else mat end mat,"
                + "case when calcbasis = '0' then proname else matname end matname,"
                + "case when calcbasis = '0' then pronum else matnum end matnum,"
                + "case when calcbasis = '0' then unit else matunit end matunit,"
                + "resource,resourcenum,resourcename,"
                + "case when calcbasis = '0' then resourceunit else matunit end baseunit,"
                + "case when calcbasis = '0' then resprecision else matprecision end precision,"
                + "case when calcbasis = '0' then resourcenum else matnum end matresourcenum,"
                + "case when calcbasis = '0' then resourcename else matname end matresource,"
                + "needqty as planqty,needamount as planamt,effectdate,expdate,effectdateunit,expdateunit";

        // The plan query is read once here with the shared filters; the date columns stay for the
        // validity filter below.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryPlanDataSetX",
                "sca_plancostcalcresult", queryFields, filters.toArray(new QFilter[0]), null);
        // Entries with equal order, subelement, product, material, resource, basis and validity
        // window are summed; for example, two entries that need 3 and 4 of one material become one
        // entry of 7.
        dataSet = dataSet
                .groupBy(new String[]{"orderentryid", "mfgsubelement", "product", "mat", "resource", "resourcenum", "resourcename", "calcbasis", "effectdate", "expdate"})
                .sum("srcqty")
                .sum("needqty")
                .sum("srcamount")
                .sum("needamount")
                .finish()
                ;
        // 关联产品物料信息
        dataSet = dataSet
                .join(matDataSet.copy(), JoinType.LEFT).on("product", "id")
                .select(dataSet.getRowMeta().getFieldNames(),
                        new String[]{"baseunit as unit", "precision", "name as proname", "number as pronum"}).finish();
        // 关联子物料信息
        dataSet = dataSet
                .join(matDataSet, JoinType.LEFT).on("mat", "id")
                .select(dataSet.getRowMeta().getFieldNames(),
                        new String[]{"baseunit as matunit", "precision as matprecision", "name as matname", "number as matnum"}).finish();

        // 关联资源计量单位、关联要素费用可视化
        DataSet dataSetPlan = dataSet
                .leftJoin(resUnitDataSet).on("resource", "resource").on("mfgsubelement", "subelement")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{
                        "resourceunit", "resprecision","effectdateunit", "expdateunit"
                }).finish().select(fields.split(",")).distinct();

        // The plan DataSet becomes a job input; the source rows lose the columns the plan side
        // supplies before the inner join on product and production order.
        DataSetX planDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(dataSetPlan));
        // planqty and planamt are removed along with the descriptive columns so the plan side
        // supplies them.
        DataSetX srcDataPlan =
                srcData.removeFields(new String[]{
                        "baseunit", "precision", "mfgelement", "mfgsubelement","mat", "matname", "matnum", "matunit",
                        "resource", "resourcenum", "resourcename", "matresource", "matresourcenum","planqty", "planamt"});
        // 关联源数据 过滤生产订单产品和单据日期有效期
        srcDataPlan = srcDataPlan.join(planDataSetX)
                .on("product", "product")
                .on("probill", "orderentryid")
                .select(srcDataPlan.getRowMeta().getFieldNames(), new String[]{
                        "baseunit", "precision",
                        "mfgsubelement", "mat", "matname", "matnum", "matunit",
                        "resource", "resourcenum", "resourcename", "matresource", "matresourcenum",
                        "planqty", "planamt", "effectdate", "expdate", "effectdateunit", "expdateunit"
                })
                .filter("srcauditdate>=effectdate and srcauditdate<=expdate "
                        + "and (effectdateunit is null or (srcauditdate>=effectdateunit and srcauditdate<=expdateunit))");

        // Dates are dropped after the filter above. A row passes when its completion audit date
        // lies within the plan result's window and, if a resource rate matched, within the rate's
        // window as well. Distinct over all columns then drops duplicates that the left joins can
        // create.
        srcDataPlan = srcDataPlan.removeFields(new String[]{"effectdate", "expdate","effectdateunit","expdateunit"});
        // 去重
        srcDataPlan = srcDataPlan.distinct(srcDataPlan.getRowMeta().getFieldNames());
        return srcDataPlan;
    }


    /**
     * @Description: 获取失效日期为默认失效日期的计划成本并关联源数据
     * @param srcData
     * @param filters
     * @param queryFields
     * @param resUnitDataSetLast
     * @param matDataSet
     * @return: kd.bos.algox.DataSetX
     */
    private DataSetX getSrcDataPlanLast(DataSetX srcData, List<QFilter> filters,
                                        String queryFields, DataSet resUnitDataSetLast, DataSet matDataSet) {
        // Same CASE rules as getSrcDataPlan but with no date columns; needqty and needamount go to
        // lastplanqty and lastplanamt.
        String lastFields = "orderentryid,mfgsubelement,product,unit,"
                + "case when calcbasis = '0' then product else mat end mat,"
                + "case when calcbasis = '0' then proname else matname end matname,"
                + "case when calcbasis = '0' then pronum else matnum end matnum,"
                + "case when calcbasis = '0' then unit else matunit end matunit,"
                + "resource,resourcenum,resourcename,"
                + "case when calcbasis = '0' then resprecision else matprecision end precision,"
                + "case when calcbasis = '0' then resourceunit else matunit end baseunit,"
                + "case when calcbasis = '0' then resourcenum else matnum end matresourcenum,"
                + "case when calcbasis = '0' then resourcename else matname end matresource,"
                + "needqty as lastplanqty,needamount as lastplanamt";
        List<QFilter> lastFilters = new ArrayList<>(10);
        lastFilters.addAll(filters);
        // A copy of the shared filters plus expiry equal to the default expiry date; copying keeps
        // the list that getSrcDataPlan uses unchanged.
        lastFilters.add(new QFilter("expdate", QCP.equals, DateUtils.getDeFaultExpDate()));
        DataSet lastDataSet = QueryServiceHelper.queryDataSet("queryPlanDataSetX",
                "sca_plancostcalcresult", queryFields, lastFilters.toArray(new QFilter[0]), null);
        // Same summing per key as the current variant, so entries of one material and resource are
        // merged before the joins.
        lastDataSet = lastDataSet
                .groupBy(new String[]{"orderentryid", "mfgsubelement", "product", "mat", "resource", "resourcenum", "resourcename", "calcbasis", "effectdate", "expdate"})
                .sum("srcqty")
                .sum("needqty")
                .sum("srcamount")
                .sum("needamount")
                .finish()
                ;
        // Product join uses a copy of matDataSet; the submaterial join below consumes the
        // original.
        lastDataSet = lastDataSet
                .join(matDataSet.copy(), JoinType.LEFT).on("product", "id")
                .select(lastDataSet.getRowMeta().getFieldNames(),
                        new String[]{"baseunit as unit", "precision", "name as proname", "number as pronum"}).finish();
        lastDataSet = lastDataSet
                .join(matDataSet, JoinType.LEFT).on("mat", "id")
                .select(lastDataSet.getRowMeta().getFieldNames(),
                        new String[]{"baseunit as matunit", "precision as matprecision", "name as matname", "number as matnum"}).finish();
        // The last-version rate rows have no validity columns, so only unit and precision are
        // joined before the CASE columns are applied.
        lastDataSet = lastDataSet
                .leftJoin(resUnitDataSetLast).on("resource", "resource").on("mfgsubelement", "subelement")
                .select(lastDataSet.getRowMeta().getFieldNames(), new String[]{
                        "resourceunit", "resprecision"
                }).finish().select(lastFields.split(",")).distinct();
        // Source rows drop lastplanqty and lastplanamt, which doTransform set to zero, so the join
        // supplies them.
        DataSetX srcDataPlanLast = srcData.removeFields(new String[]{
                "baseunit", "precision", "mfgelement", "mfgsubelement","mat", "matname", "matnum", "matunit",
                "resource", "resourcenum", "resourcename", "matresource", "matresourcenum","lastplanqty", "lastplanamt"});

        // Unlike the current variant, these rows are not filtered by audit date: every
        // last-version plan entry for the order and product is joined.
        DataSetX lastDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(lastDataSet));
        // 关联源数据
        srcDataPlanLast = srcDataPlanLast.join(lastDataSetX)
                .on("product", "product")
                .on("probill", "orderentryid")
                .select(srcDataPlanLast.getRowMeta().getFieldNames(), new String[]{
                        "baseunit", "precision",
                        "mfgsubelement", "mat", "matname", "matnum", "matunit",
                        "resource", "resourcenum", "resourcename", "matresource", "matresourcenum",
                        "lastplanqty", "lastplanamt"
                });
        return srcDataPlanLast;
    }

    /**
     * 获取实际成本
     * @param srcData 源数据
     * @return kd.bos.algox.DataSetX
     */
    private DataSetX relationActualDataSetX(DataSetX srcData) {
        logger.info("关联实际成本开始");
        // 分组字段
        String fields = "costobject,baseunit,precision,mfgelement,mfgsubelement,product,unit,"
                + "mat,matname,matnum,matunit,resource,resourcenum,resourcename,"
                + "matresource,matresourcenum";
        // Source rows drop the material and cost columns so the aggregated actual cost supplies
        // them.
        DataSetX srcDataActual = srcData.removeFields(new String[]{
                "baseunit", "precision", "mfgelement", "mfgsubelement","mat","matname", "matnum", "matunit",
                "resource", "resourcenum", "resourcename", "matresource", "matresourcenum","actualamt", "actualqty"
        });
        // 整合具体的成本数据
        DataSetX matDataSetX = this.getMatDataSetX();
        // The three sources return the same column names so they can be unioned and summed per
        // element, subelement, material and resource.
        DataSetX mfgDataSetX = this.getMfgDataSetX();
        DataSetX adjDataSetX = this.getAdjDataSetX();
        // 合并数据
        DataSetX actualDataSetX = DataSetXHelper.union(DataSetXHelper.union(matDataSetX, mfgDataSetX),
                adjDataSetX).groupBy(fields.split(",")).sum("actualamt").sum("actualqty");
        // Left join on cost object only: each source row repeats once per actual-cost group of its
        // cost object, and source rows without actual cost keep null cost columns. For example, a
        // cost object with five groups turns each of its source rows into five.
        srcDataActual = srcDataActual.leftJoin(actualDataSetX).on("costobject","costobject")
                .select(srcDataActual.getRowMeta().getFieldNames(),
                        new String[]{"baseunit", "precision", "mfgelement",
                                "mfgsubelement","mat","matname",
                                "matnum", "matunit",
                                "resource", "resourcenum",
                                "resourcename", "matresource",
                                "matresourcenum","actualamt",
                                "actualqty"});
        logger.info("关联实际成本结束");
        return srcDataActual;
    }

    /**
     * @Description:获取吸收成本调整信息
     * @return kd.bos.algox.DataSetX
     */
    private DataSetX getAdjDataSetX() {
        logger.info("获取吸收成本调整单信息");
        List<QFilter> filters = new ArrayList<>(10);
        // 核算组织
        Long orgId = proExecutionCostAnalParam.getOrgId();
        // Filters org, optional cost account, cost center and product, plus the cost-object ids
        // set by relationCostObjectDataSetX.
        filters.add(new QFilter("org", QCP.equals, orgId));
        // 成本账簿
        Long costAccountId = proExecutionCostAnalParam.getCostAccountId();
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            filters.add(new QFilter("costaccount", QCP.equals, costAccountId));
        }
        // 成本中心
        Long costCenterId = proExecutionCostAnalParam.getCostCenterId();
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            filters.add(new QFilter("costcenter", QCP.equals, costCenterId));
        }
        // 成本对象产品
        List<Long> materialIds = proExecutionCostAnalParam.getMaterialIds();
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            filters.add(new QFilter("costobject.material", QCP.in, materialIds));
        }
        //成本对象
        filters.add(new QFilter("costobject", QCP.in, proExecutionCostAnalParam.getCostObjectIds()));

        // 关联数据
        String queryFields = "costobject," +
                "costobject.material.baseunit baseunit," +
                "costobject.material.baseunit.precision precision," +
                "entryentity.element mfgelement," +
                "entryentity.subelement mfgsubelement," +
                "costobject.material product," +
                "costobject.material.baseunit unit,"
                + "resource,resource.number resourcenum,resource.name resourcename,"
                + "resource.name matresource,resource.number matresourcenum,"
                + "entryentity.amount actualamt,auditdate,costobject.material mat,"
                + "costobject.material.baseunit matunit,costobject.material.name matname," +
                "costobject.material.number matnum";

        // When a resource rate matched, its unit and precision replace the product's base unit and
        // precision; actualqty is a constant zero because only the amount is queried.
        String fields = "costobject, case when resourceunit is not null then resourceunit else baseunit end baseunit,case when resourceunit is not null then resprecision else precision end precision,mfgelement,mfgsubelement,product,unit,"
                + "resource,resourcenum,resourcename,"
                + "matresource,matresourcenum,actualamt,mat,matunit,matname," +
                "matnum,0.0 as actualqty";
        // The adjustment bill query keeps auditdate so the rate validity filter below can use it.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryAdjDataSetX",
                "sca_absorbadjust", queryFields, filters.toArray(new QFilter[0]), null);
        // This method loads its own current resource-unit DataSet, which the join below consumes.
        DataSet resUnitDataSet = getResoureUnitDataSet(false);
        // Rows whose matched rate is not valid on the audit date are dropped entirely; rows with
        // no matching rate have a null effectdateunit and always pass. Distinct then removes
        // duplicate rows.
        dataSet = dataSet.leftJoin(resUnitDataSet).on("resource", "resource").on("mfgsubelement", "subelement")
                .select(dataSet.getRowMeta().getFieldNames(),
                        new String[]{"resourceunit", "resprecision","effectdateunit", "expdateunit"}).finish().filter("effectdateunit is null or (auditdate>=effectdateunit and auditdate<=expdateunit)")
                .select(fields.split(",")).distinct();
        // The filtered local rows become a job input for the union in relationActualDataSetX.
        DataSetX adjDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(dataSet));
        return adjDataSetX;
    }


    /**
     * @Description:获取费用吸收成本单信息
     * @return kd.bos.algox.DataSetX
     */
    private DataSetX getMfgDataSetX(){
        // 费用吸收成本单
        logger.info("获取费用吸收成本单信息");
        List<QFilter> filters = new ArrayList<>(10);
        // 核算组织
        Long orgId = proExecutionCostAnalParam.getOrgId();
        // Same filter set as the adjustment query, except that the product filter is on the bill's
        // own material field.
        filters.add(new QFilter("org", QCP.equals, orgId));
        // 成本账簿
        Long costAccountId = proExecutionCostAnalParam.getCostAccountId();
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            filters.add(new QFilter("costaccount", QCP.equals, costAccountId));
        }
        // 成本中心
        Long costCenterId = proExecutionCostAnalParam.getCostCenterId();
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            filters.add(new QFilter("costcenter", QCP.equals, costCenterId));
        }
        // 成本对象产品
        List<Long> materialIds = proExecutionCostAnalParam.getMaterialIds();
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            filters.add(new QFilter("material", QCP.in, materialIds));
        }
        //成本对象
        filters.add(new QFilter("costobject", QCP.in, proExecutionCostAnalParam.getCostObjectIds()));

        // 关联数据
        String queryFields = "costobject," +
                "entryentity.baseunit baseunit," +
                "entryentity.baseunit.precision precision," +
                "entryentity.element mfgelement," +
                "entryentity.subelement mfgsubelement," +
                "material product," +
                "material.baseunit unit,"
                + "resource,resource.number resourcenum,resource.name resourcename,"
                + "resource.name matresource,resource.number matresourcenum,"
                + "entryentity.amount actualamt,entryentity.qty actualqty,"
                + "costobject.isoutsource isoutsource, material mat," +
                "material.baseunit matunit,material.name matname," +
                "material.number matnum";

        // For rows whose cost object has isoutsource true, matresource shows the material name and
        // number; otherwise it shows the resource's.
        String fields = "costobject,baseunit,precision,mfgelement,mfgsubelement,product,unit,"
                + "resource,resourcenum,resourcename,"
                + "case when isoutsource then matname else resourcename end matresource,"
                + "case when isoutsource then matnum else resourcenum end matresourcenum,"
                + "actualamt,actualqty,mat,matunit,matname,matnum";
        // Reads resource-absorption entries with both amount and quantity, unlike the adjustment
        // rows.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryAdjDataSetX",
                "sca_resourceabsorb", queryFields, filters.toArray(new QFilter[0]), null);

        // Reduces the rows to the shared column set, applying the isoutsource CASE columns.
        dataSet = dataSet.select(fields);
        DataSetX mfgDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(dataSet));

        return mfgDataSetX;
    }

    /**
     * @Description:获取材料耗用分配信息
     * @return kd.bos.algox.DataSetX
     */
    private DataSetX getMatDataSetX() {
        // 材料耗用分配
        logger.info("获取材料耗用分配信息");
        List<QFilter> filters = new ArrayList<>(10);
        // 核算组织
        Long orgId = proExecutionCostAnalParam.getOrgId();
        // Filters org, optional manufacturing org, cost account, cost center and product, the
        // cost-object ids set earlier, and app number "sca".
        filters.add(new QFilter("org", QCP.equals, orgId));
        // 制造组织
        Long manuOrgId = proExecutionCostAnalParam.getManuOrgId();
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            filters.add(new QFilter("manuorg", QCP.equals, manuOrgId));
        }
        // 成本账簿
        Long costAccountId = proExecutionCostAnalParam.getCostAccountId();
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            filters.add(new QFilter("costaccount", QCP.equals, costAccountId));
        }
        // 成本中心
        Long costCenterId = proExecutionCostAnalParam.getCostCenterId();
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            filters.add(new QFilter("costcenter", QCP.equals, costCenterId));
        }
        // 成本对象产品
        List<Long> materialIds = proExecutionCostAnalParam.getMaterialIds();
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            // Product and cost-object filters go through the entry field costobejctentry, since
            // the cost object is held per entry on this bill.
            filters.add(new QFilter("entryentity.costobejctentry.material", QCP.in, materialIds));
        }
        //成本对象
        filters.add(new QFilter("entryentity.costobejctentry", QCP.in, proExecutionCostAnalParam.getCostObjectIds()));

        // 获取单据来源应用
        filters.add(new QFilter("appnum", QCP.equals, "sca"));

        // 关联数据
        String queryFields = "entryentity.costobejctentry costobject," +
                "baseunit," + "baseunit.precision precision," +
                "entryentity.elemententry mfgelement,entryentity.subelemententry mfgsubelement," +
                "entryentity.costobejctentry.material product,entryentity.costobejctentry.material.baseunit unit,material mat,"
                + "material.name matname,material.number matnum,baseunit matunit,"
                + "material.name matresource,material.number matresourcenum,"
                + "entryentity.amount actualamt,entryentity.qty actualqty";
        // Read as an ORM input of the job, so no local DataSet is built for material allocation.
        OrmInput ormInputInit = new OrmInput(
                "queryMatDataSetX", "sca_matalloc", queryFields, filters.toArray(new QFilter[0]));
        // Material allocation rows carry no resource, so the resource columns are added with 0 and
        // empty strings to match the other two sources for the union.
        DataSetX matDataSetX = ctx.getCurrentJob().fromInput(ormInputInit).addFields(new Field[]{
                new Field("resource", DataType.LongType),
                new Field("resourcenum", DataType.StringType),
                new Field("resourcename", DataType.StringType)
        }, new Object[]{0L, "",""});

        return matDataSetX;
    }

    /**
     * 关联产品完工数量
     * @param srcData 源数据
     * @return kd.bos.algox.DataSetX
     */
    private DataSetX relationOutputDataSetX(DataSetX srcData) {
        logger.info("关联产品完工数量开始");
        // Completion bills are filtered by org, optional manufacturing org, cost center and
        // product, the cost-object ids set earlier, billstatus 'C' and app number "sca".
        List<QFilter> filters = new ArrayList<>(10);
        // 核算组织
        Long orgId = proExecutionCostAnalParam.getOrgId();
        filters.add(new QFilter("org", QCP.equals, orgId));
        // 制造组织
        Long manuOrgId = proExecutionCostAnalParam.getManuOrgId();
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            filters.add(new QFilter("manuorg", QCP.equals, manuOrgId));
        }
        // 成本中心
        Long costCenterId = proExecutionCostAnalParam.getCostCenterId();
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            filters.add(new QFilter("costcenter", QCP.equals, costCenterId));
        }
        // 成本对象产品
        List<Long> materialIds = proExecutionCostAnalParam.getMaterialIds();
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            filters.add(new QFilter("material", QCP.in, materialIds));
        }
        //成本对象
        filters.add(new QFilter("entryentity.costobject", QCP.in, proExecutionCostAnalParam.getCostObjectIds()));
        // 已审核
        filters.add(new QFilter("billstatus", QCP.equals, 'C'));

        // 获取单据来源应用
        filters.add(new QFilter("appnum", QCP.equals, "sca"));

        // 获取生产订单产品完工信息
        OrmInput ormInputInit = new OrmInput("queryFactnedOutPutBill",
                "cad_factnedoutputbill",
                "sourcebill,entryentity.costobject costobject,entryentity.qty outputqty,entryentity.qty outputqtysum,srcauditdate",
                filters.toArray(new QFilter[0]));
        //关联产品完工数量
        DataSetX factDataSetX = ctx.getCurrentJob().fromInput(ormInputInit);
        // 获取合计完工数量
        DataSetX factSumDataSetX = factDataSetX.groupBy(new String[]{"costobject"}).sum("outputqtysum");
        // 关联完工合计总数量
        factDataSetX = factDataSetX.join(factSumDataSetX)
                .on("costobject", "costobject")
                .select(new String[]{"costobject","outputqty", "srcauditdate", "sourcebill" }, new String[]{"outputqtysum"});
        // outputqty is replaced by completion data. The per-cost-object total is joined back so
        // each completion row carries its own quantity and the total; bills of 30 and 20 give rows
        // (30, 50) and (20, 50). The left join repeats each source row per completion bill and
        // keeps rows without one, with null output columns.
        srcData = srcData.removeFields(new String[]{"outputqty"});
        // 关联实际数量金额与合计完工数量
        srcData = srcData.leftJoin(factDataSetX).on("costobject", "costobject")
                .select(srcData.getRowMeta().getFieldNames(), new String[]{"outputqty", "srcauditdate", "outputqtysum", "sourcebill"});
        logger.info("关联产品完工数量结束");
        return srcData;
    }


    /**
     * 关联产品下达数量
     * @param srcData 源数据
     * @return kd.bos.algox.DataSetX
     */
    private DataSetX relationInputDataSetX(DataSetX srcData) {
        logger.info("关联产品下达数量开始");
        // Planned output bills are filtered by accounting org, optional manufacturing org and
        // business-date range, cost center, product, the cost-object ids set earlier, billstatus
        // 'C' and app number "sca".
        List<QFilter> filters = new ArrayList<>(10);
        // 核算组织
        Long orgId = proExecutionCostAnalParam.getOrgId();
        filters.add(new QFilter("accountorg", QCP.equals, orgId));
        // 制造组织
        Long manuOrgId = proExecutionCostAnalParam.getManuOrgId();
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            filters.add(new QFilter("manuorg", QCP.equals, manuOrgId));
        }
        // 业务日期
        Date startDate = proExecutionCostAnalParam.getStartDate();
        // Either date bound may be absent; when both are set the range includes both ends.
        if (startDate != null) {
            filters.add(new QFilter("bizdate", QCP.large_equals, startDate));
        }
        Date endDate = proExecutionCostAnalParam.getEndDate();
        if (endDate != null) {
            filters.add(new QFilter("bizdate", QCP.less_equals, endDate));
        }
        // 成本中心
        Long costCenterId = proExecutionCostAnalParam.getCostCenterId();
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            filters.add(new QFilter("costcenter", QCP.equals, costCenterId));
        }
        // 成本对象产品
        List<Long> materialIds = proExecutionCostAnalParam.getMaterialIds();
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            filters.add(new QFilter("material", QCP.in, materialIds));
        }
        //成本对象
        filters.add(new QFilter("costobject", QCP.in, proExecutionCostAnalParam.getCostObjectIds()));
        // 已审核
        filters.add(new QFilter("billstatus", QCP.equals, 'C'));
        // 获取单据来源应用
        filters.add(new QFilter("appnum", QCP.equals, "sca"));
        // 获取生产订单产品计划信息
        OrmInput ormInputInit = new OrmInput("queryPlannedOutPutBill",
                "cad_plannedoutputbill",
                "costobject,qty inputqty",
                filters.toArray(new QFilter[0]));
        //关联产品下达数量
        DataSetX planDataSetX = ctx.getCurrentJob().fromInput(ormInputInit);
        // inputqty is replaced by the planned bill quantity; a cost object with several planned
        // bills repeats the source row once per bill, and one without a planned bill keeps a null
        // inputqty.
        srcData = srcData.removeFields(new String[]{"inputqty"});
        srcData = srcData.leftJoin(planDataSetX).on("costobject", "costobject")
                .select(srcData.getRowMeta().getFieldNames(), new String[]{"inputqty"});
        logger.info("关联产品下达数量结束");
        return srcData;
    }

    /**
     * 关联成本核算对象id
     * @param srcData 源数据
     * @return kd.bos.algox.DataSetX
     */
    private DataSetX relationCostObjectDataSetX(DataSetX srcData) {
        logger.info("关联成本核算对象id开始");
        // The common filters are copied into a new list so appending the optional filters does not
        // change the parameter's own list.
        List<QFilter> commonFilters = new ArrayList<>(10);
        commonFilters.addAll(proExecutionCostAnalParam.getCommonFilters());
        //生产订单编号
        List<String> proBillNumbers = proExecutionCostAnalParam.getProBillNumbers();
        if (!CadEmptyUtils.isEmpty(proBillNumbers)) {
            commonFilters.add(new QFilter("srcbillnumber", QCP.in, proBillNumbers));
        }
        // 获取产品
        List<Long> materialIds = proExecutionCostAnalParam.getMaterialIds();
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            commonFilters.add(new QFilter("material", QCP.in, materialIds));
        }
        List<Long> configuredCodeIds = proExecutionCostAnalParam.getConfiguredCodeIds();
        if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
            commonFilters.add(new QFilter("configuredcode", QCP.in, configuredCodeIds));
        }
        //跟踪号
        List<Long> trackNumberIds = proExecutionCostAnalParam.getTrackNumberIds();
        if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
            commonFilters.add(new QFilter("tracknumber", QCP.in, trackNumberIds));
        }
        // Only cost objects whose producttype is "C" are read.
        commonFilters.add(new QFilter("producttype", QCP.equals, "C"));
        // 获取成本核算对象id
        OrmInput ormInputInit = new OrmInput("queryCostObject", "cad_costobject", "id costobject,billno,probill,configuredcode,auxpty,projectnumber," +
                "lot,tracknumber,material.baseunit.precision precision," +
                "material.baseunit.precision basprecision", commonFilters.toArray(new QFilter[0]));
        // The filtered cost objects become a job input; the same filters are reused below for the
        // id query.
        DataSetX costObjectDataSetX = ctx.getCurrentJob().fromInput(ormInputInit);
        // 关联数据前移除源数据中避免重复的字段
        String[] fieldNames = srcData.getRowMeta().getFieldNames();
        // fieldNameList holds the original schema, and each costObject_Query column found in it is
        // removed one by one.
        List<String> fieldNameList = Arrays.asList(fieldNames);
        for (String name : costObject_Query) {
            if(fieldNameList.contains(name)){
                srcData = srcData.removeFields(new String[]{name});
            }
        }

        // Inner join on cost-object number: source rows whose costobjectnumber matches no filtered
        // cost object are dropped, and the cost-object columns come first.
        srcData = costObjectDataSetX.join(srcData).on("billno", "costobjectnumber").select(costObject_Query, srcData.getRowMeta().getFieldNames());

        List<Long> ids = new ArrayList<>(16);
        List<Long> proBillIds = new ArrayList<>(16);
        // A second direct query with the same filters gives the ids. They are written into the
        // shared parameter, which the later queries use as costobject and orderentryid in-lists;
        // duplicate probill values are kept.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryCostObject",
                "cad_costobject", "id,probill", commonFilters.toArray(new QFilter[0]), null);
        if (dataSet != null && dataSet.hasNext()) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
                proBillIds.add(row.getLong("probill"));
            }
        }
        // These setters must run before any query that reads getCostObjectIds or getProBillIds,
        // which is why doTransform calls this method first.
        proExecutionCostAnalParam.setCostObjectIds(ids);
        proExecutionCostAnalParam.setProBillIds(proBillIds);
        logger.info("关联成本核算对象id结束");
        return srcData;
    }

    /**
     * @Description:为dataSetTwo补上dataSetOne中缺少的字段并按类型赋默认值，字段顺序与dataSetOne一致
     * @param dataSetOne
     * @param dataSetTwo
     * @return: kd.bos.algox.DataSetX
     */
    public static DataSetX addRowDiff(DataSetX dataSetOne, DataSetX dataSetTwo) {
        // srcFileds ends up as the fields of dataSetOne that dataSetTwo lacks, as judged by Field
        // equality in removeAll.
        List<Field> srcFileds = Lists.newArrayList(dataSetOne.getRowMeta().getFields());
        List<Field> destFields = Lists.newArrayList(dataSetTwo.getRowMeta().getFields());
        srcFileds.removeAll(destFields);
        // Defaults by type: zero for the numeric types, false for booleans, a single space for
        // strings and the current time for timestamps; any other type, such as DateType, gets
        // null.
        Object[] values = new Object[srcFileds.size()];
        for(int i=0; i<srcFileds.size(); i++) {
            DataType dt = srcFileds.get(i).getDataType();
            if(dt.equals(DataType.BigDecimalType)) {
                values[i] = BigDecimal.ZERO;
            } else if(dt.equals(DataType.BooleanType)) {
                values[i] = false;
            } else if(dt.equals(DataType.DoubleType)) {
                values[i] = 0.0;
            } else if (dt.equals(DataType.IntegerType)) {
                values[i] = 0;
            } else if (dt.equals(DataType.LongType)) {
                values[i] = 0L;
            } else if (dt.equals(DataType.StringType)) {
                values[i] = " ";
            } else if (dt.equals(DataType.TimestampType)) {
                values[i] = new Date();
            }
        }
        //增加缺失字段
        if(srcFileds.size() > 0) {
            // Fields are added only when some are missing. The select after it puts the columns in
            // dataSetOne's order; for example, with dataSetOne (a, b, c) and dataSetTwo (c, a), b
            // is added and the result is (a, b, c).
            dataSetTwo = dataSetTwo.addFields(srcFileds.toArray(new Field[0]), values);
        }
        //调整字段顺序与dataset1一致
        dataSetTwo = dataSetTwo.select(dataSetOne.getRowMeta().getFieldNames());
        return dataSetTwo;
    }
}
