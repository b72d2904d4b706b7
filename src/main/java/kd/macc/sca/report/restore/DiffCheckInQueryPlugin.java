/*
 * Turns the difference check-in report's filter panel into a DiffCheckInReportArgs and returns the
 * DataSet that DiffCheckInQueryHelper.queryDiff builds from it. query reads each filter through
 * getFilterItemValue, which reduces picked base data to primary keys, then splits the
 * comma-separated difference-type string before calling the helper.
 */
package kd.macc.sca.report.restore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.restore.report.DiffCheckInQueryHelper;
import kd.macc.sca.algox.restore.report.DiffCheckInReportArgs;

public class DiffCheckInQueryPlugin extends AbstractReportListDataPlugin {
    public DiffCheckInQueryPlugin() {
    }

    /**
     * The casts expect single picks to yield a Long key and multi picks a List of keys. A filter
     * item that is absent or has no value yields null, and that null is passed on to the args
     * unchanged.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
        DiffCheckInReportArgs args = new DiffCheckInReportArgs();
        args.setOrgId((Long) getFilterItemValue(reportQueryParam.getFilter(), "forg"));
        args.setCostaccountId((Long) getFilterItemValue(reportQueryParam.getFilter(), "fcostaccount"));
        args.setPeriod((Long) getFilterItemValue(reportQueryParam.getFilter(), "fperiod"));
        args.setMaterials((List) getFilterItemValue(reportQueryParam.getFilter(), "fmaterial"));
        args.setMaterialgroups((List) getFilterItemValue(reportQueryParam.getFilter(), "fmaterialgroup"));
        args.setMaterialgrpstd((Long) getFilterItemValue(reportQueryParam.getFilter(), "materialgrpstd"));
        args.setShowdiffonly(reportQueryParam.getFilter().getBoolean("showdiffonly"));
        args.setDisplaymodel(reportQueryParam.getFilter().getString("displaymodel"));
        String difftypeStr = reportQueryParam.getFilter().getString("difftypes");
        // Null or empty input sets an array holding one empty string, not an empty array.
        if (StringUtils.isEmpty(difftypeStr)) {
            args.setDiffTypes(new String[]{""});
        } else {
            // Use comma to parse string.
            String[] diffs = difftypeStr.split(",");
            List<String> difftypeList = new ArrayList<>();
            // Blank pieces are dropped, so "A,,B" gives ["A","B"]. Input of only commas, such as
            // ",", splits to a zero-length array, because split discards trailing empty strings,
            // so the helper then gets an empty array.
            for (String str : diffs) {
                if (!"".equals(str)) {
                    difftypeList.add(str);
                }
            }
            args.setDiffTypes(difftypeList.toArray(new String[0]));
        }
        return DiffCheckInQueryHelper.queryDiff(args);
    }

    /**
     * A DynamicObject value becomes its primary key. A DynamicObjectCollection becomes a list of
     * keys in collection order. Any other non-null value is returned as is, and a missing item or
     * null value returns null.
     */
    public static Object getFilterItemValue(FilterInfo filterInfo, String propName) {
        FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
        if (filterItem != null && filterItem.getValue() != null) {
            Object value = filterItem.getValue();
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection values = (DynamicObjectCollection) value;
                return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            } else {
                return value;
            }
        } else {
            return null;
        }
    }
}
