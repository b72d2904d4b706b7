/*
 * Shapes the unabsorbed-cost result report by attaching material group data to each row,
 * optionally regrouping detail rows with per-group subtotals, and always appending grand-total
 * rows per period and currency. doTransform first calls getMaterialDataSet, which uses
 * getMaterialGroup to pick the groups at the requested depth when a level is set and fills
 * matTypeMap as a side effect. That map is then handed to the row mapper, so the lookup must run
 * before the map step. addRowDiff pads an aggregated set with typed default columns so it matches
 * the source layout before a union.
 */
package kd.macc.sca.report.clac;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.DataSetXHelper;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/**
 *  未吸收费用计算结果报表结果集处理实现类
 */

public class UnabSorbCalcHandleDataRow implements IDataXTransform{
	
	/**
	 * Supplies the current job, which turns the queried material DataSet into a DataSetX.
	 */
	private ReportDataCtx ctx;
	private UnabSorbCalcParam unabSorbCalcParam;
	
	public UnabSorbCalcHandleDataRow(UnabSorbCalcParam unabSorbCalcParam, ReportDataCtx ctx) {
		super();
		this.ctx = ctx;
		this.unabSorbCalcParam = unabSorbCalcParam;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		
		Integer level = unabSorbCalcParam.getLevel();
		Map<String, String> matTypeMap = new HashMap<>(16);
		//根据物料分组级次取物料分组数据
		DataSetX materialDataSetX = getMaterialDataSet(matTypeMap);
		srcData = srcData.removeFields(new String[] { "materialgroup", "materialgroupnumber" });
		// Level 0 uses a left join, so rows whose material has no group survive with null group
		// columns; with a level set, the inner join drops materials outside the chosen groups.
		if (level == 0 ) {
			//没选择级次
			srcData = srcData.leftJoin(materialDataSetX).on("mfgmaterial", "material")
					.select(srcData.getRowMeta().getFieldNames(), new String[] { "materialgroup", "materialgroupnumber", "longnumber" });
		}
		else  {
			srcData = srcData.join(materialDataSetX).on("mfgmaterial", "material")
					.select(srcData.getRowMeta().getFieldNames(), new String[] { "materialgroup", "materialgroupnumber", "longnumber" });
		}
		
		if (level > 0) {
			// Runs only for a level above 0, the only case in which getMaterialDataSet adds
			// entries to matTypeMap.
			srcData = srcData.map(new MatTypeSumDataDealFunction(matTypeMap));
		}
		
		if (unabSorbCalcParam.getOnlyMaterialType()) {
			// Subtotals come only from mfgtype '5' rows, summed per period, group, cost center,
			// currency, status and product grouping. They are tagged mfgtype '6', carry this
			// localised label in mfgsubelementname and get zero ids for unit and cost object.
			String sumStr = ResManager.loadKDString("小计", "UnabSorbCalcHandleDataRow_0", "macc-sca-report");
			//按分组小计
			DataSetX sumDataSetX = srcData
					.filter("mfgtype = '5'")
					.groupBy(new String[] { "period", "materialgroup", "materialgroupnumber", "costcenter", "currency",
							"costcenternumber", "bizstatus", "productgroup", "productgroupnum", "producttype" }) 
					.sum("mfgpdstartqty").sum("mfgpdstartamt").sum("mfgpdcurrqty").sum("mfgpdcurramt")
					.sum("mfgpdendqty").sum("mfgpdendamt").sum("mfgpddiffqty").sum("mfgpddiffamt")
					.sum("mfgtotaldiffqty").sum("mfgtotaldiffamt")
					.addFields(new Field[] { 
							new Field("mfgelementname", DataType.StringType),
							new Field("mfgtype", DataType.StringType),
							new Field("mfgsubelementname", DataType.StringType),	
							new Field("mfgmodelnum", DataType.StringType),
							new Field("mfgunit", DataType.LongType),
							new Field("costobject", DataType.LongType)
							}, 
							new Object[] { "", "6", sumStr, "", 0L, 0L });
			//明细行按分组汇总
			DataSetX detialDataSetX = srcData
					.filter("mfgtype = '1'")
					.groupBy(new String[] { "period", "materialgroup", "materialgroupnumber", "costcenter", "currency",
							"costcenternumber", "bizstatus", "productgroup", "productgroupnum", "producttype","mfgsubelementname",
							"mfgelementnumber", "mfgelementname", "mfgsubelementnumber", "mfgtype", "mfgunit" })
					.sum("mfgpdstartqty").sum("mfgpdstartamt").sum("mfgpdcurrqty").sum("mfgpdcurramt")
					.sum("mfgpdendqty").sum("mfgpdendamt").sum("mfgpddiffqty").sum("mfgpddiffamt")
					.sum("mfgtotaldiffqty").sum("mfgtotaldiffamt");
			// Detail rows of mfgtype '1' are summed across cost objects that share the same group
			// keys, and addRowDiff pads them to srcData's layout. The result replaces srcData, so
			// from here only these regrouped detail rows and the subtotals unioned next remain;
			// the other original rows are dropped.
			srcData = addRowDiff(srcData, detialDataSetX);//明细行
			srcData = DataSetXHelper.unionIfRowDiff(srcData, sumDataSetX); //合并小计
		}
		
		// The grand total sums every row whose mfgtype is not '1', per period and currency, puts
		// the label in materialgroupnumber and tags it mfgtype '0'. In material-type mode these
		// are the '6' subtotals; otherwise they are all non-detail rows. For example, two subtotal
		// rows with mfgpdcurramt 100 and 50 in one period and currency give a total of 150.
		String sumAllStr = ResManager.loadKDString("合计", "UnabSorbCalcHandleDataRow_1", "macc-sca-report");
		//汇总合计
		DataSetX sumX = srcData.filter("mfgtype != '1'")
			.groupBy(new String[] { "period", "currency" }) 
			.sum("mfgpdstartqty").sum("mfgpdstartamt").sum("mfgpdcurrqty").sum("mfgpdcurramt")
			.sum("mfgpdendqty").sum("mfgpdendamt").sum("mfgpddiffqty").sum("mfgpddiffamt")
			.sum("mfgtotaldiffqty").sum("mfgtotaldiffamt")
			.addFields(new Field[] { new Field("materialgroupnumber", DataType.StringType), new Field("mfgtype", DataType.StringType) }, 
					      new Object[] { sumAllStr, "0" });
		// The appended total rows carry only period, currency, the summed columns and the two
		// label fields.
		srcData = DataSetXHelper.unionIfRowDiff(srcData, sumX);
		
		return srcData;
	}
	
	
	 /**
	  * Makes dataSetTwo line up with dataSetOne. Fields of one that two lacks are found with
	  * List.removeAll, so they are compared by Field equality, and they are added with zero-like
	  * constants. Strings get a single space, timestamps the current time and any other type null.
	  * For example, one = [a, b, c] and two = [a, c] adds b and yields [a, b, c].
	  */
	 public static DataSetX addRowDiff(DataSetX dataSetOne, DataSetX dataSetTwo) {
		    List<Field> srcFileds = Lists.newArrayList(dataSetOne.getRowMeta().getFields());
		    List<Field> destFields = Lists.newArrayList(dataSetTwo.getRowMeta().getFields());
		    srcFileds.removeAll(destFields);

		    Object[] values = new Object[srcFileds.size()];
		    for (int i = 0; i < srcFileds.size(); i++) {
		      DataType dt = srcFileds.get(i).getDataType();
		      if (dt.equals(DataType.BigDecimalType))
		        values[i] = BigDecimal.ZERO;
		      else if (dt.equals(DataType.BooleanType))
		        values[i] = false;
		      else if (dt.equals(DataType.DoubleType))
		        values[i] = 0.0D;
		      else if (dt.equals(DataType.IntegerType))
		        values[i] = 0;
		      else if (dt.equals(DataType.LongType))
		        values[i] = 0L;
		      else if (dt.equals(DataType.StringType))
		        values[i] = " ";
		      else if (dt.equals(DataType.TimestampType)) {
		        values[i] = new Date();
		      }
		    }
		    // addFields is skipped when nothing is missing, but the select still runs, which drops
		    // fields one lacks and applies one's order.
		    if (srcFileds.size() > 0) {
		      dataSetTwo = dataSetTwo.addFields(srcFileds.toArray(new Field[0]), values);
		    }
		    dataSetTwo = dataSetTwo.select(dataSetOne.getRowMeta().getFieldNames());

		    return dataSetTwo;
		  }
	
	
	/**
	 * With a level above 0, the first selected group (if any) becomes the root, and
	 * getMaterialGroup replaces the selection with the groups at the requested depth, flagged as
	 * coming from filter info. At level 0 the selection from the parameter is passed to the helper
	 * unchanged.
	 */
	private DataSetX getMaterialDataSet(Map<String, String> matTypeMap) {
		Integer level = unabSorbCalcParam.getLevel();
		Long orgId = unabSorbCalcParam.getOrgId();
		DynamicObject materialGrpStd = unabSorbCalcParam.getMaterialGrpStd();
		DynamicObjectCollection mulMaterialGroup = unabSorbCalcParam.getMaterialGroup();
		boolean isFromFilteInfo = false;
        if(level > 0) {
        		DynamicObject materialGroup = null;
        		if (mulMaterialGroup != null && mulMaterialGroup.size() > 0) {
	        			// Only the first of several selected groups is used as the root for the
	        			// level search.
	        			List<DynamicObject> materialGroupList = mulMaterialGroup.stream().map(material -> material.getDynamicObject("fbasedataid")).collect(Collectors.toList());
	    				materialGroup = materialGroupList.get(0);
        		}
        		mulMaterialGroup = getMaterialGroup(materialGrpStd, materialGroup, level, matTypeMap, orgId);
        		isFromFilteInfo = true;
        }
		DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(mulMaterialGroup, false, materialGrpStd, isFromFilteInfo);
		//物料基本资料根据物料分类分组
		DataSetX materialDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(materialDataSet));
    	return materialDataSetX;
    }

	/**
	 * 获取指定物料分组级次的物料分组列表
	 */
	private DynamicObjectCollection  getMaterialGroup(DynamicObject materialGrpStd, DynamicObject materialGroup, Integer level, Map<String, String> matTypeMap, Long orgId) {
		List<Long> createOrgIds = new ArrayList<>(1);
        createOrgIds.add(orgId);
        // The base filter comes from the bd master-data service and limits material groups to
        // those for the organisation and the chosen group standard.
        QFilter groupFilter = (QFilter)DispatchServiceHelper.invokeBizService(
        	      		"bd",
        	      		"bd",
        	       	    "IMasterDataStandardService",
        	       	    "getGroupByOrgs",
        	       	    new Object[] { "bd_material", createOrgIds,materialGrpStd.getLong("id"), true });
        //所有物料分类
        int size = level;
        String longNumberDLM = MaterialGroupHelper.getLongNumberDLM();
        // size is the target depth counted in long-number segments. Without a root it equals
        // level; with a root it is counted from the root, so level 1 means the root's own depth.
        // For example, a root whose long number has 2 segments and level 2 gives size 3.
        if (materialGroup != null) {
        		String groupLongNum = materialGroup.getString("longnumber");
        		//所选物料分类下级次+选择的分组找到该分类及下级
        		size = level + groupLongNum.split(longNumberDLM).length - 1;
        	   //包含本身和下级
             QFilter levelFilter = new QFilter("longnumber", "like", groupLongNum + longNumberDLM + "%");
             // The like pattern puts the delimiter after the root's long number, so it matches
             // descendants but not siblings that share a prefix; this or clause adds the root
             // itself.
             levelFilter.or(new QFilter("longnumber", "=", groupLongNum));
             groupFilter.and(levelFilter);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_materialgroup", 
        		 "id,number,name,standard,longnumber,isleaf", groupFilter.toArray(), "number asc");
        Set<Long> ids = new HashSet<>(50);
        for (DynamicObject obj : dynamicObjects) {
        		String longnumber = obj.getString("longnumber");
        		//防止当树有明细时，指定级次与小于该级次的明细取不到
        		int tempSize = longnumber.split(longNumberDLM).length;
        		Boolean isLeaf = obj.getBoolean("isleaf");
        		// Keeps groups at exactly the target depth plus shallower leaf groups, so
        		// materials under a branch that ends early are not lost. With size 3, a 3-segment
        		// group and a 2-segment leaf are kept, while a 2-segment non-leaf and any
        		// 4-segment group are dropped.
        		if (tempSize == size || (tempSize < size && isLeaf)) {
        			Long id = obj.getLong("id");
            		//满足级次列表
            		ids.add(id);
            		String number = obj.getString("number");
            		//格式:物料分组编码 / 物料分组ID
            		matTypeMap.put(longnumber, number + " / " + id);
        		}
        }
        // The chosen groups are queried again by id, with the same fields, and returned ordered by
        // number.
        QFilter idsFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query("bd_materialgroup", "id,number,name,standard,longnumber,isleaf", idsFilter.toArray(), "number asc");
	}
}
