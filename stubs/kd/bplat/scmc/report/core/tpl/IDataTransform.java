// Stand-in for Cosmic's kd.bplat.scmc.report.core.tpl.IDataTransform: one step on a supply-chain report's final DataSet.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {

    /** The identity; implementations replace it (and may return this default through {@code super}). */
    default DataSet doTransform(DataSet srcData) {
        return srcData;
    }
}
