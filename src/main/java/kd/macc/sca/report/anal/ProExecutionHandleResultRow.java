/*
 * Final result transform. It replaces the currency with the param's currency, keeps only summary
 * rows and rows that have a material resource, and sorts them. It can cut the data down to summary
 * rows only, and it recomputes isbulk from the material manufacturing info of the products
 * present.
 */
package kd.macc.sca.report.anal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.macc.cad.common.helper.OrgHelper;

public class ProExecutionHandleResultRow implements IDataTransform {
    public ProExecutionHandleResultRow(ProExecutionCostAnalParam proExecutionCostAnalParam) {
        this.proExecutionCostAnalParam = proExecutionCostAnalParam;
    }

    private ProExecutionCostAnalParam proExecutionCostAnalParam;

    @Override
    public DataSet doTransform(DataSet srcData) {
        // The currency id becomes a constant expression, so every row gets the same currency.
        srcData = srcData.removeFields("currency").addField(proExecutionCostAnalParam.getCurrencyId() + "", "currency");
        // Within each cost object, rows with the larger sumrow value, such as the summary row,
        // come first; detail rows follow by track number, element, sub-element and material
        // resource.
        srcData = srcData.filter("(matresource is not null and matresource != '') or sumrow == 1")
            .orderBy(new String[] {"costobjectnumber asc", "sumrow desc","tracknumbernum asc", "mfgelement asc", "mfgsubelement asc","matresourcenum asc"});
        if (proExecutionCostAnalParam.getShowsum()) {
            // 仅显示总行
            srcData = srcData.filter("sumrow == 1");
        }
        //补充isbulk
        Set<Long> productIds = new HashSet<>(16);
        // Product ids are gathered from a copy, so srcData is still available for the join below.
        srcData.copy().forEach(s -> productIds.add(s.getLong("product")));
        // 组织
        Long orgId = proExecutionCostAnalParam.getOrgId();
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        QFilter orgFilter;
        // Multi-factory orgs match only info created by the production org; otherwise any
        // subordinate org returned for the report org qualifies.
        if (isEnableMultiFactory) {
            orgFilter = new QFilter("createorg", "=", proExecutionCostAnalParam.getManuOrgId());
        } else {
            orgFilter = new QFilter("createorg", "in",  OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("04"), Collections.singletonList(orgId),true));
        }
        QFilter matInfoFilter = new QFilter("masterid", "in", productIds);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DataSet matProduceInfo = QueryServiceHelper.queryDataSet("getMatProduceInfo", "bd_materialmftinfo", "masterid,isbulkmaterial", new QFilter[]{orgFilter, matInfoFilter, statusFilter, enableFilter}, null);
        srcData = srcData.removeFields("isbulk");
        // isbulk becomes '1' only when a joined record has isbulkmaterial true, and rows with no
        // match get '0'. A product matching several records yields one row per record.
        srcData = srcData.leftJoin(matProduceInfo).on("product", "masterid").select(srcData.getRowMeta().getFieldNames(), new String[]{"isbulkmaterial"}).finish().addField("case when isbulkmaterial is not null and isbulkmaterial then '1' else '0' end isbulk", "isbulk");

        return IDataTransform.super.doTransform(srcData);
    }
}
