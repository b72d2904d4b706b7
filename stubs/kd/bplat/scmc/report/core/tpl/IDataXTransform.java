// Stand-in for Cosmic's kd.bplat.scmc.report.core.tpl.IDataXTransform: one step of a supply-chain report's DataSetX pipeline.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {

    DataSetX doTransform(DataSetX srcData);
}
