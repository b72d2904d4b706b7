/*
 * Replaces each row's model number and unit with values looked up from unabsorbed-cost calculation
 * results for the row's cost object, then sorts the rows for display. It queries sca_calcresult
 * with the parameter's common filters, collapses the result to distinct cost-object combinations,
 * left-joins that on costobject and orders the joined set.
 */
package kd.macc.sca.report.clac;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

public class DataSetDealRow implements IDataTransform{
	
	private UnabSorbCalcParam unabSorbCalcParam;

	public DataSetDealRow(UnabSorbCalcParam unabSorbCalcParam) {
		super();
		this.unabSorbCalcParam = unabSorbCalcParam;
	}
	
	@Override
	public DataSet doTransform(DataSet srcData) {
		
		// The two columns are dropped first so the join can bring them back from the query without
		// a name clash.
		srcData = srcData.removeFields(new String[] { "mfgmodelnum", "mfgunit" });
		List<QFilter> qFilters = unabSorbCalcParam.getCommonFilters();
		String selectFields = "unabsorbentry.mfgobj costobject,unabsorbentry.mfgobj.material.modelnum mfgmodelnum,unabsorbentry.mfgobj.material.baseunit mfgunit,unabsorbentry.mfgobj.material.baseunit.precision precision";
		DataSet costObjectDataSet = QueryServiceHelper.queryDataSet("DataSetDealRow.doTransform",
				"sca_calcresult", selectFields, qFilters.toArray(new QFilter[] {}), null);
		// Grouping on all four selected fields removes duplicate entry rows, so each cost object
		// joins once unless it has several distinct model, unit and precision combinations.
		costObjectDataSet = costObjectDataSet.groupBy(new String[] { "costobject", "mfgmodelnum", "mfgunit","precision" }).finish();
		// The left join keeps rows with no matching cost object and leaves their model number and
		// unit null; precision is queried but is not carried into the result.
		srcData = srcData.leftJoin(costObjectDataSet).on("costobject", "costobject")
				.select(srcData.getRowMeta().getFieldNames(), new String[] { "mfgmodelnum", "mfgunit" }).finish();

		// When only material types are shown, the cost object number is left out of the sort keys;
		// in both orders bizstatus and mfgtype sort descending.
		if (unabSorbCalcParam.getOnlyMaterialType()) {
			srcData = srcData.orderBy(new String[] { "period asc", "materialgroupnumber asc", "costcenternumber asc",
					"bizstatus desc", "mfgtype desc" });
		} else {
			srcData = srcData.orderBy(new String[] { "period asc", "materialgroupnumber asc", "costcenternumber asc",
					"costobjectnumber asc", "bizstatus desc", "mfgtype desc" });
		}
		
		return srcData;
	}

}
