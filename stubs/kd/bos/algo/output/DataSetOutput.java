// Stand-in for Cosmic's kd.bos.algo.output.DataSetOutput: a named output of a job session.
package kd.bos.algo.output;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
    private static final AtomicLong SEQ = new AtomicLong();

    private final String id;
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.id = "output-" + SEQ.incrementAndGet();
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id + "[" + rowMeta + "]";
    }
}
