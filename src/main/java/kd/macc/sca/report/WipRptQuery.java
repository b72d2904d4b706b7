/*
 * Builds the WIP accumulated-amount report as one DataSet. query reads bustype from the filter and
 * runs one trade-document query, or all five joined by union for "ALL". It then looks up the
 * manufacture orders those rows name and left-joins the trade rows onto them, so each order line
 * carries its trades, and sorts the result. The material-allocation path prices each row through
 * getAmountDataSet, getMatCostParams and getMatCost: it builds one parameter map per row, calls
 * the remote cost service in batches, and joins the returned standard prices back by bill, product
 * and material.
 */
package kd.macc.sca.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.report.helper.ScaRptHelper;

public class WipRptQuery extends AbstractReportListDataPlugin {

	private static final Log logger = LogFactory.getLog(WipRptQuery.class);
	/**
	 * Fetched once per plugin instance and handed to WriteLogUtils on every query call.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) {
		logger.info("wip发生额报表查询");
		FilterInfo filterInfo = reportQueryParam.getFilter();
		String bustype = filterInfo.getString("bustype");
		DataSet tradeBillResult = null;
		// Any bustype outside the six listed cases leaves tradeBillResult null, so query returns
		// null without any order lookup.
		switch (bustype) {
		case "ALL":
			tradeBillResult = this.queryAllTradeBill(filterInfo);
			break;
		case "TL":
			tradeBillResult = this.queryMatAlloc(filterInfo);
			break;
		case "WG":
			tradeBillResult = this.queryFactnedOutPut(filterInfo);
			break;
		case "BG":
			tradeBillResult = this.queryResAbsorbBill(filterInfo);
			break;
		case "GB":
			tradeBillResult = this.queryFinishDiffBill(filterInfo);
			break;
		case "GX":
			tradeBillResult = this.queryCosChangeBill(filterInfo);
			break;
		default:
			break;
		}
		
		//写入操作日志
		String opName = ResManager.loadResFormat(ResManager.loadKDString("查询", "WipRptQuery_0", "macc-sca-report",
				new Object[0]), "WipRptQuery_1", "macc-sca-report", new Object[0]);
		String opDescription = ResManager.loadResFormat(
				ResManager.loadKDString("查询成功", "WipRptQuery_1", "macc-sca-report", new Object[0]), "WipRptQuery_2",
				"macc-sca-report", new Object[0]);
		// The operation log is written before the result is examined, so it records success even
		// when the branch produced no rows or null.
		WriteLogUtils.addLog(logService, RequestContext.get(), opName, opDescription, "sca_wipaccumamtrpt");

		if (tradeBillResult != null) {
			// Manufacture bill numbers are gathered from a copy, so iterating here does not
			// consume tradeBillResult, which the later join still reads.
			DataSet copyTradebill = tradeBillResult.copy();
			Set<String> manuIds = new HashSet<>();
			while (copyTradebill.hasNext()) {
				Row bill = copyTradebill.next();
				String manubill = bill.getString("manubill");
				if (StringUtils.isNotEmpty(manubill)){
					manuIds.add(manubill);
				}
			}
			// With no non-empty manubill values the order lookup is skipped and the raw trade rows
			// are sorted and returned as they are.
			if (manuIds.size() > 0){
				String manuFactureFields = ScaRptHelper.getManuFactureFields();
				DynamicObject prudorg = filterInfo.getDynamicObject("prodorg");
				
				// Orders are matched by billno against the trade rows' manubill. When a production
				// org is set, they are also limited to that org.
				QFilter filter = new QFilter("billno","in",manuIds);
				if (prudorg != null){
					filter.and(new QFilter("org","=",prudorg.getPkValue()));
				}
				DataSet pom_manufacturebill = QueryServiceHelper.queryDataSet(this.getClass().getName()+"_manufacturebill", "pom_mftorder", manuFactureFields, 
								new QFilter[] {filter} , null);
				// Settlement org, period and entry currency are injected as string literal columns
				// built from the filter's primary keys, so org, period and currency must be
				// present in the filter.
				String[] manuSelectFields = new String [] {"'"+filterInfo.getDynamicObject("org").getPkValue()+"' as settleorg","'"+filterInfo.getDynamicObject("period").getPkValue()+"' as settleperiod",
															"prodorg","manubill","manuentryseq",
															"transactiontype","billstatus","material","unit","qty","planstatus","entrytaskstatus",
															"bizstatus","inbillqty","surplusqty",
															"transmittime","startworktime","endworktime","closetime","configuredcode","tracknumber"};
				String[] tradeFields = new String [] {"tradetype","applybillno","tradebillno","bookdate","trademateriel","resource",
														"tradeqty","tradebaseunit","subelement","amount","productcost",
														"updatedcost","difftype","'"+filterInfo.getDynamicObject("currency").getPkValue()+"' as entrycurrency"};
				// The orders drive the left join, so an order line with no matching trade keeps
				// its order columns and gets null trade columns. A trade row whose
				// manubill/manuentryseq matches no queried order is dropped.
				tradeBillResult = pom_manufacturebill.join(tradeBillResult, JoinType.LEFT).on("manubill", "manubill")
					.on("manuentryseq","manuentryseq").select(manuSelectFields, tradeFields).finish();
			}
		}
		if (tradeBillResult == null) {
			return tradeBillResult;
		}
		return tradeBillResult.orderBy(new String[]{"manubill desc","tradetype desc"});
	}

	private DataSet queryAllTradeBill(FilterInfo filterInfo) {
		logger.info("wip发生额报表查询所有单据");
		DataSet matAllocResult = this.queryMatAlloc(filterInfo);
		DataSet factnedOutPutResult = this.queryFactnedOutPut(filterInfo);
		DataSet resAbsorbResult = this.queryResAbsorbBill(filterInfo);
		DataSet finishDiffResult = this.queryFinishDiffBill(filterInfo);
		DataSet cosChangeResult = this.queryCosChangeBill(filterInfo);
		
		// The material, output and cost-change queries each end with the same fifteen columns in
		// the same order, finishing with applybillno, which the positional union depends on.
		return matAllocResult.union(factnedOutPutResult).union(resAbsorbResult).union(finishDiffResult).union(cosChangeResult);
	}

	private DataSet queryFactnedOutPut(FilterInfo filterInfo) {
		logger.info("wip发生额报表查询完工入库数量归集单");
		
		List<QFilter> factnedOutPutFilters = ScaRptHelper.getFactnedOutPutFilters(filterInfo);
		String entryentityFields = ScaRptHelper.getFactnedOutPutEntryentityFields();
		String pombillno = filterInfo.getString("pombillno");
		Set<String> billnos = new HashSet<>();
		// A bill-number filter such as "A;B;A" splits on semicolons into the set {A, B}.
		// Duplicates collapse, and an empty string leaves the set empty so no restriction is
		// applied.
		if (StringUtils.isNotEmpty(pombillno)){
			String [] split = pombillno.split(";");
			for (String s : split) {
				billnos.add(s);
			}
		}
		DataSet entryentity = QueryServiceHelper.queryDataSet(this.getClass().getName()+"_queryFactnedOutPut_1", "cad_factnedoutputbill", entryentityFields, 
				factnedOutPutFilters.toArray(new QFilter[factnedOutPutFilters.size()]), null);
	
		// The cost-account condition is appended only after the entry query has run, so it narrows
		// only the cost query below.
		DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
		if (costaccount != null){
			factnedOutPutFilters.add(new QFilter("entrycost.costaccount","=",costaccount.getPkValue()));
		}
		
		String mftManuBillFields = ScaRptHelper.getFactnedOutPutEntryCostFields();
		DataSet im_mdc_mftproord = QueryServiceHelper.queryDataSet(this.getClass().getName()+"__queryFactnedOutPut_2", "cad_factnedoutputbill", mftManuBillFields, 
								factnedOutPutFilters.toArray(new QFilter[factnedOutPutFilters.size()]), null);
		
		// Cost rows drive the join, and entry rows attach by tradebillno. The amount is stdprice
		// times qty, and applybillno is blanked so the column layout lines up with the other
		// queries.
		im_mdc_mftproord = im_mdc_mftproord.join(entryentity, JoinType.LEFT).on("tradebillno", "tradebillno")
			.select(new String [] { "tradetype","manubill","manuentryseq","tradebillno","bookdate","trademateriel","resource",
										"tradeqty","tradebaseunit","subelement","stdprice*qty as amount","productcost",
										"updatedcost","difftype","'' as applybillno"}).finish();
		if (!billnos.isEmpty()){
			List<Object[]> billnoRows = new ArrayList<>(billnos.size());
			for (String billno : billnos) {
				billnoRows.add(new Object[] { billno });
			}
			DataSet billnoDataSet = Algo.create(this.getClass().getName() + "_pombillno").createDataSet(
					billnoRows.iterator(), new RowMeta(new Field[] { new Field("manubill", DataType.StringType) }));
			// The inner join against the in-memory bill set keeps only rows whose manubill appears
			// in it. Selecting only the left side's field names preserves the original layout.
			im_mdc_mftproord = im_mdc_mftproord.join(billnoDataSet, JoinType.INNER).on("manubill", "manubill")
					.select(im_mdc_mftproord.getRowMeta().getFieldNames(), new String[0]).finish();
		}
		return im_mdc_mftproord;
	}

	private DataSet queryMatAlloc(FilterInfo filterInfo) {
		logger.info("wip发生额报表查询材料耗用分配信息");
		List<QFilter> filters = ScaRptHelper.getMatAllocFilters(filterInfo);
		String feedingOrderFields = ScaRptHelper.getMatAllocFields();
		DataSet aca_matalloc = QueryServiceHelper.queryDataSet(this.getClass().getName()+"_queryMatAlloc", "sca_matalloc", feedingOrderFields, filters.toArray(new QFilter[filters.size()]), null);
	
		Long orgId = filterInfo.getDynamicObject("org").getLong("id");
		DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
		// Without a cost account, 0 is passed to the cost service.
		Long costAccountId = costAccount == null ? 0L : costAccount.getLong("id");
		DataSet amountDataSet = getAmountDataSet(aca_matalloc.copy(), orgId, costAccountId);
		// The left join keeps every allocation row. Rows with no returned price for the same
		// tradebillno, product and trademateriel get null subelement and amount.
		aca_matalloc = aca_matalloc.leftJoin(amountDataSet).on("tradebillno", "tradebillno").on("product", "product")
				.on("trademateriel", "trademateriel")
				.select(aca_matalloc.getRowMeta().getFieldNames(), new String[]{"subelement", "amount"})
				.finish();
		
		// Prices are summed per group and then multiplied by tradeqty. For example, prices 2 and 3
		// in one group with tradeqty 4 give amount (2+3)*4 = 20.
		return aca_matalloc.groupBy(new String[]{"tradetype","manubill","manuentryseq","applybillno","tradebillno","bookdate",
			"trademateriel","resource","productcost","updatedcost","difftype","tradeqty","tradebaseunit","subelement"}).sum("amount").finish()
			.select(new String [] { "tradetype","manubill","manuentryseq","tradebillno","bookdate","trademateriel","resource",
							   "tradeqty","tradebaseunit","subelement","amount*tradeqty as amount","productcost","updatedcost","difftype","applybillno"});
	}
	
	private DataSet getAmountDataSet(DataSet srcDataSet, Long orgId, Long costAccountId) {
		// 获取核算参数
		List<Map<String, Object>> params = getMatCostParams(srcDataSet,orgId);
		List<Object[]> dataSetList = new ArrayList(10);

		// 分批取材料成本，只保留数据类型为 4 的结果
		List<List<Map<String, Object>>> partyParams = Lists.partition(new ArrayList<>(params), 10000);
		for (List<Map<String, Object>> partyParam : partyParams) {
			Map<String, List<Map<String, Object>>> result = this.getMatCost(orgId, costAccountId, partyParam);
			for (java.util.Map.Entry<String, List<Map<String, Object>>> entry : result.entrySet()) {
				String keyValue = entry.getKey();
				for (Map<String, Object> map : entry.getValue()) {
					if (!"4".equals(map.get("datatype")))
					{
						continue;
					}
					// The values are placed in order to match getRowMeta. The map key fills
					// tradebillno, material fills product, submaterial fills trademateriel and
					// stdprice fills amount.
					List<Object> temp = new ArrayList(16);
					temp.add(keyValue);
					temp.add(map.get("subelement"));
					temp.add(map.get("material"));
					temp.add(map.get("submaterial"));
					temp.add(map.get("stdprice"));
					dataSetList.add(temp.toArray());
				}
			}
		}
		return Algo.create("mn").createDataSet(dataSetList.iterator(), getRowMeta());
	}
	
	private Map<String, List<Map<String, Object>>> getMatCost(Long orgId, Long costAccountId,
			List<Map<String, Object>> partyParam) {
		// Arguments go in the fixed order batch, org, cost account, then two string constants. The
		// result is keyed by string, and each key holds a list of maps read by getAmountDataSet.
		Map<String, List<Map<String, Object>>> result = (Map) DispatchServiceHelper.invokeBizService("macc", "cad",
				"MatCostInfoPriceService", "getMatCost", new Object[] { partyParam, orgId, costAccountId, "3", "sca" });
		return result;
	}
	
	private RowMeta getRowMeta() {
		// Field order and types must match the arrays assembled in getAmountDataSet, since rows
		// are read by position.
		Field[] fields = {new Field("tradebillno", DataType.StringType), new Field("subelement", DataType.LongType), 
				new Field("product", DataType.LongType), new Field("trademateriel", DataType.LongType), new Field("amount", DataType.BigDecimalType)};
		return new RowMeta(fields);
	}

	private List<Map<String, Object>> getMatCostParams(DataSet srcDataSet, Long orgId) {
		// Without multi-factory, invOrgId stays 0 for every row.
		boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
		Map<Long, Long> manuorgMap = new HashMap(2);
		Long invOrgId = 0L;
		List<Map<String, Object>> params = new ArrayList(10);
		Map<String, Object> param = new HashMap(8);
		while (srcDataSet.hasNext()) {
			Row row = srcDataSet.next();
			if (enableMulFactory) {
				Long manuOrgId = row.getLong("manuorg");
				// Inventory orgs are cached per manufacturing org. If the lookup returns nothing,
				// 0 is used and nothing is cached, so the next row with that org repeats the
				// lookup.
				if (CadEmptyUtils.isEmpty(manuorgMap.get(manuOrgId))) {
					invOrgId = 0L;
					List<Long> invList = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrgId, true);
					if ((invList != null) && (invList.size() > 0)) {
						invOrgId = invList.get(0);
						manuorgMap.put(manuOrgId, invOrgId);
					}
				} else {
					invOrgId = manuorgMap.get(manuOrgId);
				}
			}
			// A new map is allocated per row, so entries in params never share state.
			param = new HashMap(8);

			// uniqueID carries the trade bill number, so each returned price can be tied back to
			// its source bill.
			param.put("uniqueID", row.getString("tradebillno"));
			param.put("invorg", invOrgId);
			param.put("date", row.getDate("bookdate"));
			param.put("material", row.getLong("product"));
			param.put("assist", row.getLong("auxpty"));
			param.put("configuredcode", row.getLong("configuredcode"));
			param.put("tracknumber", row.getLong("tracknumber"));
			param.put("lot",row.getString("lot"));
			param.put("project", row.getLong("projectnumber"));
			params.add(param);
		}
		return params;
	}

	private DataSet queryResAbsorbBill(FilterInfo filterInfo) {
		logger.info("wip发生额报表查询资源费用吸收成本单");
		QFilter[] filters = ScaRptHelper.getResAbsorbBillFilters(filterInfo);
		String fields = ScaRptHelper.getResAbsorbBillFields();
		return QueryServiceHelper.queryDataSet(this.getClass().getName()+"_queryResAbsorbBill", "sca_resourceabsorb", fields, filters, null);
	}



	private DataSet queryCosChangeBill(FilterInfo filterInfo) {
		logger.info("wip发生额报表查询更新成本确认单");
		QFilter[] filters = ScaRptHelper.getCosChangeBillFilters(filterInfo);
		String fields = ScaRptHelper.getCosChangeBillFields();
		
		DataSet dataset = QueryServiceHelper.queryDataSet(this.getClass().getName()+"_queryCosChangeBill", "cad_costupdateestablished", fields, filters, null);
		
		DataSet updateApplyBillResult = queryUpdateApplyBill();
		
		// A left join on id = updatebillid attaches the application bill number. Bills without an
		// application keep a null applybillno, and several applications sharing one updatebillid
		// repeat the row.
		DataSet tradeBillResult = dataset.join(updateApplyBillResult, JoinType.LEFT).on("id", "updatebillid")
				.select(new String [] {"tradetype","manubill","manuentryseq","tradebillno","bookdate","trademateriel","resource",
							  "tradeqty","tradebaseunit","subelement","amount","productcost","updatedcost","difftype"}, new String [] {"applybillno"}).finish();
		
		return tradeBillResult;
	}

	private DataSet queryUpdateApplyBill() {
		// No filter is passed, so every cad_costupdatenew record is read and matching is left to
		// the join in queryCosChangeBill.
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_costupdatenew", "billno as applybillno ,updatebillid as updatebillid",  null, null);
	}

	private DataSet queryFinishDiffBill(FilterInfo filterInfo) {
		logger.info("wip发生额报表查询完工结算差异单");
		QFilter[] filters = ScaRptHelper.getFinishDiffBillFilters(filterInfo);
		String fields = ScaRptHelper.getFinishDiffBillFields();
		// The filters and field list come entirely from ScaRptHelper. Its column layout must match
		// the other branches for the union in queryAllTradeBill.
		return QueryServiceHelper.queryDataSet(this.getClass().getName()+"_queryFinishDiffBill", "sca_finishdiffbill", fields, filters, null);
	}
}
