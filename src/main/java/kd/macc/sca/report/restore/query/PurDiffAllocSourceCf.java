package kd.macc.sca.report.restore.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IFilter;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.report.restore.handle.PurDiffAllocRptHandleFinalRow;
import kd.macc.sca.report.restore.handle.PurDiffAllocRptHandleGroupRow;
import kd.macc.sca.report.restore.handle.PurDiffAllocRptHandleSumRow;
import kd.macc.sca.report.restore.model.PurDiffAllocParam;
import kd.macc.sca.report.restore.model.PurDiffAllocRptConstant;

/**
 * Report data handle for purchase difference allocation. It sets fixed filters and key columns
 * before the query, adds row transforms after grouping, union and summing, and regroups the
 * visible columns by prefix.
 */
public class PurDiffAllocSourceCf implements IReportDataHandle {

	private final Log logger = LogFactory.getLog(PurDiffAllocSourceCf.class);// 初始日志对象

	/**
	 * Each of these dimensions, when shown, also gets a companion key column named with a "num"
	 * suffix.
	 */
	public static final List<String> ADD_NUM_FIELDS = Arrays.asList("costcenter", "costobject", "product", "element", "subelement", "material", "materialgroup");

	private PurDiffAllocParam reportParam;

	/***
	 * 前置设置上下文
	 * @param ctx
	 */
	@Override
	public void setupCtx(ReportDataCtx ctx) {
		logger.info("开始设置上下文");
		// This must be assigned before the fixed filters are built, because getFixedFilter reads
		// it.
		reportParam = (PurDiffAllocParam) ctx.getParam(PurDiffAllocParam.class.getName());
		ctx.setShowBlockEntity(false);
		List<QFilter> fixedFs = ctx.getFixedFs();
		// Existing fixed filters are kept, and these are appended to them rather than replacing
		// them.
		if(fixedFs == null) {
			ctx.setFixedFs(this.getFixedFilter());
		}else {
			fixedFs.addAll(this.getFixedFilter());
		}
		this.dealDimension(ctx, reportParam);
	}

	/***
	 * 处理配置表规则
	 * @param ctx
	 * @param reportParam
	 */
	private void dealDimension(ReportDataCtx ctx, PurDiffAllocParam reportParam) {
		// A null filter takes every big table column as a key column.
		List<String> allkeyCols = PurDiffAllocSourceCf.filterBigtableCols(ctx.getReportConf(), null);
		reportParam.setAllKeyCols(allkeyCols);
		ctx.getShowKeyCols().add("currency");
		ctx.getShowKeyCols().add("datalinetype");
		reportParam.getNeedClearFields().add("datalinetype");
		// This runs before material can be added through materialgroup, so a material added only
		// that way gets no "materialnum" column.
		for (String field : ADD_NUM_FIELDS) {
			if(ctx.getShowKeyCols().contains(field)) {
				ctx.getShowKeyCols().add(field+"num");
			}
		}
		// This is checked before the materialgroup step, so unit is added only when material was
		// chosen directly.
		if(ctx.getShowKeyCols().contains("material")) {
			ctx.getShowKeyCols().add("unit");
		}
		if(ctx.getShowKeyCols().contains("materialgroup")) {
			// Material is marked for clearing only when add reports that the collection changed.
			// That is, it was added here just so materialgroup could be resolved.
			if(ctx.getShowKeyCols().add("material")) {
				reportParam.getNeedClearFields().add("material");
			}
		}
	}
	
    /**
     * Returns the column names of the big table config in config order. A null filter keeps all of
     * them.
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> fsCol = new ArrayList<String>(10);
        for (BigTableColConf colConf : bigTableColConf) {
            if (filter == null) {
            	fsCol.add(colConf.getCol());
                continue;
            }
            if (filter.filter(colConf)) {
            	fsCol.add(colConf.getCol());
            }
        }
        return fsCol;
    }

	/***
	 * 固定过滤条件：组织、成本对象、期间
	 * @return
	 */
	private List<QFilter> getFixedFilter() {
		List<QFilter> commonFilters = new ArrayList<QFilter>(10);
		commonFilters.add(new QFilter("org", "in", reportParam.getOrgIds()));
		commonFilters.add(new QFilter("costaccount", "in", reportParam.getCostaccountIds()));
		// A single period uses equality, and otherwise the range is inclusive at both ends.
		if(reportParam.getStartperiod().equals(reportParam.getEndperiod())) {
			commonFilters.add(new QFilter("period", "=", reportParam.getStartperiod()));
		}else {
			commonFilters.add(new QFilter("period", ">=", reportParam.getStartperiod()));
			commonFilters.add(new QFilter("period", "<=", reportParam.getEndperiod()));
		}
		
		if(!CadEmptyUtils.isEmpty(reportParam.getCostobjectIds())) {
			// Cost objects are matched through their entry rows. They are then mapped to main cost
			// objects within the org, cost account and period filters already built above.
			Set<Long> objectIds = getDiffCalcResultMainCostObjectId(commonFilters, reportParam.getCostobjectIds());
			commonFilters.add(new QFilter("maincostobject", "in", objectIds));//单身对象，来源
		}
		if(!CadEmptyUtils.isEmpty(reportParam.getCostcenterIds())) {
			commonFilters.add(new QFilter("costcenter", "in", reportParam.getCostcenterIds()));
		}
		// Only A and B narrow the result. Any other status value adds no status filter.
		if("A".equals(reportParam.getBizstatus()) || "B".equals(reportParam.getBizstatus())) {
			commonFilters.add(new QFilter("bizstatus", "=", reportParam.getBizstatus()));
		}
		if(!CadEmptyUtils.isEmpty(reportParam.getProductIds())) {
			commonFilters.add(new QFilter("product", "in", reportParam.getProductIds()));
		}
		if(!CadEmptyUtils.isEmpty(reportParam.getMaterials())) {
			commonFilters.add(new QFilter("material", "in", reportParam.getMaterials()));
		}
		// For this material group standard, group ids filter by group. Without group ids, only
		// rows with a material greater than 0 are kept.
		if(reportParam.getMaterialgrpstd().longValue() == 730148448254487552L) {
			if(!CadEmptyUtils.isEmpty(reportParam.getMatGroupIds())) {
				commonFilters.add(new QFilter("materialgroup", "in", reportParam.getMatGroupIds()));
			}else{
				commonFilters.add(new QFilter("material", ">", 0L));
			}
		}
		return commonFilters;
	}
	
	private static Set<Long> getDiffCalcResultMainCostObjectId(List<QFilter> filters, Object costobjectVal){
		// Copied so that the entry-level condition is not added to the caller's list.
		List<QFilter> csfilters = new ArrayList<QFilter>(filters);
		csfilters.add(new QFilter("entryentity2.relacostobject2", "in", costobjectVal));
		DataSet ds = QueryServiceHelper.queryDataSet("diffcalcresult", "sca_diffcalcresult", "costobject", csfilters.toArray(new QFilter[0]), null);
		// Grouping on costobject removes duplicate ids from the entry rows.
		ds = ds.groupBy(new String[] {"costobject"}).finish();
		Set<Long> objectIds = new HashSet<Long>(16);
		for(Row row : ds) {
			objectIds.add(row.getLong("costobject"));
		}
		ds.close();
		return objectIds;
	}

	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
		ctx.logInfo(ResManager.loadKDString("处理数据块数据", "PurDiffAllocSourceCf_0", "macc-sca-report", new Object[0]));
		transCollector.add(new PurDiffAllocRptHandleFinalRow(reportParam, ctx));
	}
	
	@Override
	public void beforeGroupData(ReportDataCtx ctx) {
		IReportDataHandle.super.beforeGroupData(ctx);
		// Group plans are cleared before grouping runs.
		ctx.setGroupPlans(null);
	}

	@Override
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
		transCollector.add(new PurDiffAllocRptHandleGroupRow(reportParam, ctx));
	}
	
	public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new PurDiffAllocRptHandleSumRow(reportParam, ctx));
	}
	
	/***
	 * 构建动态字段展示控制
	 * @param cols
	 * @param ctx
	 * @return
	 */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示 ");
        
        ReportColumnGroup startdiff = new ReportColumnGroup();// 期初在产品组合列
        startdiff.setCaption(new LocaleString(ResManager.loadKDString("下阶差异-期初在产品", "PurDiffAllocSourceCf_1", "macc-sca-report", new Object[0])));
        startdiff.setFieldKey("startdiff");
        
        ReportColumnGroup currdiff = new ReportColumnGroup();// 本期投入组合列
        currdiff.setCaption(new LocaleString(ResManager.loadKDString("下阶差异-本期投入", "PurDiffAllocSourceCf_2", "macc-sca-report", new Object[0])));
        currdiff.setFieldKey("currdiff");
        
        ReportColumnGroup compdiff = new ReportColumnGroup();// 本期差异转出组合列
        compdiff.setCaption(new LocaleString(ResManager.loadKDString("下阶差异-本期差异转出", "PurDiffAllocSourceCf_3", "macc-sca-report", new Object[0])));
        compdiff.setFieldKey("compdiff");
        
        ReportColumnGroup enddiff = new ReportColumnGroup();// 期末在产品组合列
        enddiff.setCaption(new LocaleString(ResManager.loadKDString("下阶差异-期末在产品", "PurDiffAllocSourceCf_4", "macc-sca-report", new Object[0])));
        enddiff.setFieldKey("enddiff");
        
        ReportColumnGroup totaldiff = new ReportColumnGroup();// 累计差异转出总计组合列
        totaldiff.setCaption(new LocaleString(ResManager.loadKDString("下阶差异-累计差异转出", "PurDiffAllocSourceCf_5", "macc-sca-report", new Object[0])));
        totaldiff.setFieldKey("totaldiff");
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            AbstractReportColumn col = iterator.next();
            ReportColumn repCol = (ReportColumn) col;
            String fieldKey = repCol.getFieldKey();
            // A column is removed when its difference type was not selected. The first matching
            // type wins, and the remaining checks are skipped.
            if (!reportParam.getDiffTypes().contains("P") && PurDiffAllocRptConstant.diffTypes_P_Hide.contains(fieldKey)) {
            	iterator.remove();
                continue;
            }else if (!reportParam.getDiffTypes().contains("Q") && PurDiffAllocRptConstant.diffTypes_Q_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }else if (!reportParam.getDiffTypes().contains("S") && PurDiffAllocRptConstant.diffTypes_S_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }else if (!reportParam.getDiffTypes().contains("R") && PurDiffAllocRptConstant.diffTypes_R_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }else if (!reportParam.getDiffTypes().contains("M") && PurDiffAllocRptConstant.diffTypes_M_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }else if (!reportParam.getDiffTypes().contains("G") && PurDiffAllocRptConstant.diffTypes_G_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }else if (!reportParam.getDiffTypes().contains("H") && PurDiffAllocRptConstant.diffTypes_H_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }else if (!reportParam.getDiffTypes().contains("K") && PurDiffAllocRptConstant.diffTypes_K_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }else if (!reportParam.getDiffTypes().contains("C") && PurDiffAllocRptConstant.diffTypes_C_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }else if (!reportParam.getDiffTypes().contains("T") && PurDiffAllocRptConstant.diffTypes_T_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }else if (!reportParam.getDiffTypes().contains("X") && PurDiffAllocRptConstant.diffTypes_X_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }else if (!reportParam.getDiffTypes().contains("W") && PurDiffAllocRptConstant.diffTypes_W_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }else if (!reportParam.getDiffTypes().contains("Y") && PurDiffAllocRptConstant.diffTypes_Y_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }else if("currency".equals(fieldKey)) {
            	repCol.setHide(true);
            	continue;
            }else {
            	// Quantity columns show their unit only when unit is among the shown key columns.
            	if(PurDiffAllocRptConstant.qtyField.contains(fieldKey) && ctx.getShowKeyCols().contains("unit")) {
            		repCol.setMeasureUnitField("unit");
            	}
            	if("amount".equals(repCol.getFieldType()) && ctx.getShowKeyCols().contains("currency")) {
            		repCol.setCurrencyField("currency");
            	}
            }
            // 分组归入下阶差异列组
            if(fieldKey.startsWith("start")) {// 期初在产品
            	repCol.setNoDisplayScaleZero(false);
            	repCol.setZeroShow(false);
            	repCol.setHideSingleColumnRow(false);
            	startdiff.getChildren().add(repCol);
            	iterator.remove();
            }
            if(fieldKey.startsWith("curr")) {// 本期投入
            	repCol.setNoDisplayScaleZero(false);
            	repCol.setZeroShow(false);
            	repCol.setHideSingleColumnRow(false);
            	currdiff.getChildren().add(repCol);
            	iterator.remove();
            }
            if(fieldKey.startsWith("comp")) {// 本期差异转出
            	repCol.setNoDisplayScaleZero(false);
            	repCol.setZeroShow(false);
            	repCol.setHideSingleColumnRow(false);
            	compdiff.getChildren().add(repCol);
            	iterator.remove();
            }
            if(fieldKey.startsWith("end")) {// 期末在产品
            	repCol.setNoDisplayScaleZero(false);
            	repCol.setZeroShow(false);
            	repCol.setHideSingleColumnRow(false);
            	enddiff.getChildren().add(repCol);
            	iterator.remove();
            }
            if(fieldKey.startsWith("total")) {// 累计差异转出
            	repCol.setNoDisplayScaleZero(false);
            	repCol.setZeroShow(false);
            	repCol.setHideSingleColumnRow(false);
            	totaldiff.getChildren().add(repCol);
            	iterator.remove();
            }
        }
        // Groups are appended after the remaining ungrouped columns in this fixed order, even when
        // a group has no children.
        cols.add(startdiff);// 下阶差异-期初在产品
        cols.add(currdiff);// 下阶差异-本期投入
        cols.add(compdiff);// 下阶差异-本期差异转出
        cols.add(enddiff);// 下阶差异-期末在产品
        cols.add(totaldiff);// 下阶差异-累计差异转出
        return cols;

    }
	
}
