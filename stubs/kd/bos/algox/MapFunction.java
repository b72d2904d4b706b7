// Stand-in for Cosmic's kd.bos.algox.MapFunction: maps each row of a DataSetX; the engine sets sourceRowMeta first.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public MapFunction() {
    }

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract RowMeta getResultRowMeta();

    public abstract RowX map(RowX row);
}
