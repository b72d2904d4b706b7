/*
 * Builds the select strings and QFilters that the work-in-process amount report uses to read
 * production orders and five kinds of trade bills. Every trade-bill select starts with
 * tradeFields, so rows of different bills meet under shared aliases; the further aliases differ
 * per bill. Filters come in two groups: org, period and an optional cost account, or org and a
 * bookdate range within the period. Both groups add the optional production org, and all bills but
 * WG also add the order-number list.
 */
package kd.macc.sca.report.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;

/**
 * 在制品发生额报表的查询字段与过滤条件：生产订单分录及五类交易单据（TL 材料耗用分配、WG 完工入库数量归集、
 * BG 资源费用吸收、GB 完工结算差异、GX 更新成本确认），交易单据统一输出 tradetype, manubill, manuentryseq,
 * tradebillno, bookdate, trademateriel, resource, tradeqty, tradebaseunit, subelement, amount, productcost,
 * updatedcost, difftype, applybillno。生产订单号与分录序号取自成本对象的来源单据。
 */
public class ScaRptHelper {

    /**
     * Returns a prefix ending in a comma, so callers append more fields. For example,
     * tradeFields("BG", "costobject") gives 'BG' as tradetype,costobject.srcbillnumber
     * manubill,costobject.srcbillrow manuentryseq,billno tradebillno,bookdate bookdate, and the
     * quoted constant fills tradetype on every row.
     */
    private static String tradeFields(String tradeType, String costObject) {
        return "'" + tradeType + "' as tradetype," + costObject + ".srcbillnumber manubill," + costObject
                + ".srcbillrow manuentryseq,billno tradebillno,bookdate bookdate,";
    }

    public static String getManuFactureFields() {
        return "billno manubill,treeentryentity.seq manuentryseq,org prodorg,transactiontype,billstatus,"
                + "treeentryentity.material material,treeentryentity.unit unit,treeentryentity.qty qty,"
                + "treeentryentity.planstatus planstatus,treeentryentity.taskstatus entrytaskstatus,"
                + "treeentryentity.bizstatus bizstatus,treeentryentity.inbillqty inbillqty,"
                + "treeentryentity.surplusqty surplusqty,treeentryentity.transmittime transmittime,"
                + "treeentryentity.startworktime startworktime,treeentryentity.endworktime endworktime,"
                + "treeentryentity.closetime closetime,treeentryentity.configuredcode configuredcode,"
                + "treeentryentity.tracknumber tracknumber";
    }

    /**
     * The cost object sits on each entry line here, so the order number and row come per line.
     * This is the only select with the product, manuorg, auxpty, configuredcode, tracknumber, lot
     * and project columns.
     */
    public static String getMatAllocFields() {
        return tradeFields("TL", "entryentity.costobejctentry") + "material trademateriel,resource,"
                + "entryentity.qty tradeqty,baseunit tradebaseunit,productcost,updatedcost,difftype,'' as applybillno,"
                + "entryentity.costobejctentry.material product,manuorg,auxpty,configuredcode,tracknumber,lot,"
                + "project projectnumber";
    }

    public static String getFactnedOutPutEntryentityFields() {
        return tradeFields("WG", "entryentity.costobject") + "material trademateriel,resource,"
                + "entryentity.qty tradeqty,baseunit tradebaseunit,productcost,updatedcost,difftype";
    }

    /**
     * Reads cost lines with billno aliased tradebillno, the only alias it shares with
     * getFactnedOutPutEntryentityFields.
     */
    public static String getFactnedOutPutEntryCostFields() {
        return "billno tradebillno,entrycost.subelement subelement,entrycost.stdprice stdprice,entrycost.qty qty";
    }

    /**
     * Quantity and base unit come from the entry lines, while the cost object is read from the
     * header.
     */
    public static String getResAbsorbBillFields() {
        return tradeFields("BG", "costobject") + "material trademateriel,resource,entryentity.qty tradeqty,"
                + "entryentity.baseunit tradebaseunit,entryentity.subelement subelement,entryentity.amount amount,"
                + "productcost,updatedcost,difftype,'' as applybillno";
    }

    public static String getFinishDiffBillFields() {
        return tradeFields("GB", "costobject") + "costobject.material trademateriel,resource,qty tradeqty,"
                + "baseunit tradebaseunit,entryentity.subelement subelement,entryentity.amount amount,"
                + "productcost,updatedcost,difftype,'' as applybillno";
    }

    /**
     * Leads with the bill id and takes productcost and updatedcost from the entry lines, where the
     * other trade selects read them from the header.
     */
    public static String getCosChangeBillFields() {
        return "id," + tradeFields("GX", "costobject") + "costobject.material trademateriel,resource,"
                + "entryentity.qty tradeqty,baseunit tradebaseunit,entryentity.subelement subelement,"
                + "entryentity.amount amount,entryentity.productcost productcost,"
                + "entryentity.updatedcost updatedcost,difftype";
    }

    /** 成本账簿单据（材料耗用分配、资源费用吸收、完工结算差异）：核算组织、成本账簿、期间、生产组织。 */
    private static List<QFilter> getPeriodBillFilters(FilterInfo filterInfo) {
        // Org and period are required: an empty one makes getPkValue fail on null. The cost
        // account is added only when chosen, so without it bills of every book for that org and
        // period match.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", filterInfo.getDynamicObject("org").getPkValue()));
        filters.add(new QFilter("period", "=", filterInfo.getDynamicObject("period").getPkValue()));
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        if (costAccount != null) {
            filters.add(new QFilter("costaccount", "=", costAccount.getPkValue()));
        }
        addProdOrgFilter(filterInfo, filters);
        return filters;
    }

    /** 成本基础单据（完工入库数量归集、更新成本确认）：核算组织、业务日期在期间内、生产组织。 */
    private static List<QFilter> getDateBillFilters(FilterInfo filterInfo) {
        // Matches bookdate from the period's begindate through its enddate, both ends included;
        // org is required as above, and no cost account is added here.
        List<QFilter> filters = new ArrayList<>();
        DynamicObject period = filterInfo.getDynamicObject("period");
        filters.add(new QFilter("org", "=", filterInfo.getDynamicObject("org").getPkValue()));
        filters.add(new QFilter("bookdate", ">=", period.getDate("begindate")));
        filters.add(new QFilter("bookdate", "<=", period.getDate("enddate")));
        addProdOrgFilter(filterInfo, filters);
        return filters;
    }

    private static void addProdOrgFilter(FilterInfo filterInfo, List<QFilter> filters) {
        DynamicObject prodOrg = filterInfo.getDynamicObject("prodorg");
        if (prodOrg != null) {
            filters.add(new QFilter("manuorg", "=", prodOrg.getPkValue()));
        }
    }

    /** 生产订单号（以“;”分隔）：按成本对象的来源单据号过滤。 */
    private static List<QFilter> addPomBillNoFilter(FilterInfo filterInfo, List<QFilter> filters, String costObject) {
        // Splits on ; without trimming, so "A;B" gives A and B, while "A; B" looks for " B" with
        // its space. An empty or null value adds nothing, and the same list is extended and
        // returned.
        String pomBillNo = filterInfo.getString("pombillno");
        if (pomBillNo != null && !pomBillNo.isEmpty()) {
            filters.add(new QFilter(costObject + ".srcbillnumber", "in", Arrays.asList(pomBillNo.split(";"))));
        }
        return filters;
    }

    public static List<QFilter> getMatAllocFilters(FilterInfo filterInfo) {
        return addPomBillNoFilter(filterInfo, getPeriodBillFilters(filterInfo), "entryentity.costobejctentry");
    }

    /**
     * Only the date group applies here: no cost account or order-number filter, and a list is
     * returned where the other bills get arrays.
     */
    public static List<QFilter> getFactnedOutPutFilters(FilterInfo filterInfo) {
        return getDateBillFilters(filterInfo);
    }

    public static QFilter[] getResAbsorbBillFilters(FilterInfo filterInfo) {
        return addPomBillNoFilter(filterInfo, getPeriodBillFilters(filterInfo), "costobject").toArray(new QFilter[0]);
    }

    public static QFilter[] getFinishDiffBillFilters(FilterInfo filterInfo) {
        return addPomBillNoFilter(filterInfo, getPeriodBillFilters(filterInfo), "costobject").toArray(new QFilter[0]);
    }

    /**
     * The same date filters as getFactnedOutPutFilters, plus the cost account when chosen and the
     * order-number list.
     */
    public static QFilter[] getCosChangeBillFilters(FilterInfo filterInfo) {
        List<QFilter> filters = getDateBillFilters(filterInfo);
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        if (costAccount != null) {
            filters.add(new QFilter("costaccount", "=", costAccount.getPkValue()));
        }
        return addPomBillNoFilter(filterInfo, filters, "costobject").toArray(new QFilter[0]);
    }
}
