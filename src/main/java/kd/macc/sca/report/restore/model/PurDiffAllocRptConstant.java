/*
 * Shared constants for the purchase difference allocation report: names of filter parameters,
 * material column names, quantity column names, the prefixes that build per-stage column names,
 * and one list of five column names per difference type. All interface fields are implicitly
 * public, static and final.
 */
package kd.macc.sca.report.restore.model;

import java.util.Arrays;
import java.util.List;

public interface PurDiffAllocRptConstant {

	//过滤参数字段
	String ORG = "org";
	String COSTACCOUNT = "costaccount";
	String CURRENCY = "currency";
	String STARTPERIOD = "startperiod";
	String ENDPERIOD = "endperiod";
	String FCOSTCENTER = "fcostcenter";
	String FCOSTOBJECT = "fcostobject";
	String PRODUCT = "fproduct";
	String MATERIALS = "materials";
	String FBIZSTATUS = "fbizstatus";
	String MATERIALGRPSTD = "materialgrpstd";
	String MULMATERIALGROUP = "mulmaterialgroup";
	
	/**
	 * The lists from Arrays.asList are fixed-size, so add or remove throws, but set still replaces
	 * elements in the shared list.
	 */
	List<String> materialField = Arrays.asList("material","materialnum","auxpty","unit","version","matproject","mattracknumber","matconfiguredcode","matlot");
	
	/**
	 * Each quantity column is a prefix below followed by "qty", for example "start" + "qty" =
	 * "startqty", and the sum row handler sorts only by keys that precede startqty.
	 */
	List<String> qtyField = Arrays.asList("startqty","currqty","compqty","endqty","totalqty");
	
	/**
	 * The difference lists below pair each prefix with a type suffix in the order start, curr,
	 * comp, total, end; for example "comp" + "orddiff" gives "comporddiff".
	 */
	String PRE_START = "start";
	String PRE_CUR = "curr";
	String PRE_END = "end";
	String PRE_COM = "comp";
	String PRE_TOTAL = "total";
	
	//P 差异数量
	List<String> diffTypes_P_Hide = Arrays.asList("startdiffqty","currdiffqty","compdiffqty","totaldiffqty","enddiffqty");
	
	//Q
	List<String> diffTypes_Q_Hide = Arrays.asList("startmadediff","currmadediff","compmadediff","totalmadediff","endmadediff");
	
	//S
	List<String> diffTypes_S_Hide = Arrays.asList("startmadeupamt","currmadeupamt","compmadeupamt","totalmadeupamt","endmadeupamt");
	
	//R
	List<String> diffTypes_R_Hide = Arrays.asList("startunjoindiffamt","currunjoindiffamt","compunjoindiffamt","totalunjoindiffamt","endunjoindiffamt");
	
	//M 标准成本更新
	List<String> diffTypes_M_Hide = Arrays.asList("startstdcostupamt","currstdcostupamt","compstdcostupamt","totalstdcostupamt","endstdcostupamt");
	
	//G 采购价格差异
	List<String> diffTypes_G_Hide = Arrays.asList("startorddiff","currorddiff","comporddiff","totalorddiff","endorddiff");
	
	//H 票价差异
	List<String> diffTypes_H_Hide = Arrays.asList("startinvoicediff","currinvoicediff","compinvoicediff","totalinvoicediff","endinvoicediff");
	
	//K 费用差异
	List<String> diffTypes_K_Hide = Arrays.asList("startfeediff","currfeediff","compfeediff","totalfeediff","endfeediff");
	
	//C
	List<String> diffTypes_C_Hide = Arrays.asList("startfalldiff","currfalldiff","compfalldiff","totalfalldiff","endfalldiff");
	
	//T 其它差异
	List<String> diffTypes_T_Hide = Arrays.asList("startotherdiff","currotherdiff","compotherdiff","totalotherdiff","endotherdiff");
	
	//X
	List<String> diffTypes_X_Hide= Arrays.asList("startreservediffx","currreservediffx","compreservediffx","totalreservediffx","endreservediffx");
	
	//W
	List<String> diffTypes_W_Hide= Arrays.asList("startreservediffw","currreservediffw","compreservediffw","totalreservediffw","endreservediffw");
	
	//Y
	List<String> diffTypes_Y_Hide= Arrays.asList("startreservediffy","currreservediffy","compreservediffy","totalreservediffy","endreservediffy");
}
