// Stand-in for Cosmic's kd.bos.algox.GroupReduceFunction: reduces each group of a DataSetX; the engine sets sourceRowMeta first.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public GroupReduceFunction() {
    }

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterable<RowX> rows, Collector collector);
}
