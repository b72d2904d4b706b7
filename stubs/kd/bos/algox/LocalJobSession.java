// Stand-in for Cosmic's job session (kd.bos.algox.JobSession implementation): runs every DataSetX in this process, commit finishes at once.
package kd.bos.algox;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.Table;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;

/**
 * {@code fromInput(DataSetInput)} wraps the data set's unread rows (it does not consume them);
 * {@code fromInput(OrmInput)} queries the data store; {@code DataSetX.output(o)} records the rows under
 * {@code o.getId()}, {@code commit} makes the recorded outputs readable, {@code readDataSet(id)} returns them.
 */
public class LocalJobSession implements JobSession {

    private final Map<String, Table> pending = new HashMap<>();
    private final Map<String, Table> committed = new HashMap<>();

    public LocalJobSession() {
    }

    @Override
    public DataSetX fromInput(DataSetInput input) {
        return new MemDataSetX(this, MemDataSet.tableOf(input.getDataSet()));
    }

    @Override
    public DataSetX fromInput(OrmInput input) {
        return new MemDataSetX(this, MemDataSet.tableOf(input.getDataSet()));
    }

    /**
     * The timeout and unit are ignored, and commit ends at once; Cosmic's commit waits for the job
     * and can throw CommitTimeoutException.
     */
    @Override
    public void commit(long timeout, TimeUnit unit) {
        synchronized (this) {
            committed.putAll(pending);
            pending.clear();
        }
    }

    @Override
    public synchronized DataSet readDataSet(String outputId) {
        Table t = committed.get(outputId);
        if (t == null) {
            throw new IllegalStateException("no committed output " + outputId
                    + (pending.containsKey(outputId) ? " (not committed yet)" : ""));
        }
        return new MemDataSet(t);
    }

    synchronized void record(String outputId, Table table) {
        pending.put(outputId, table);
    }
}
