// Stand-in for Cosmic's kd.bos.algo.input.DataSetInput: a DataSet given to a job session.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;

public class DataSetInput {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
