// Stand-in for Cosmic's kd.bos.algox.JobSession: makes DataSetX from inputs, commits, reads outputs back.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;

public interface JobSession {

    DataSetX fromInput(DataSetInput input);

    DataSetX fromInput(OrmInput input);

    void commit(long timeout, TimeUnit unit);

    DataSet readDataSet(String outputId);
}
