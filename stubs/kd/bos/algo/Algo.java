// Stand-in for Cosmic's kd.bos.algo.Algo: the factory of in-memory data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

public abstract class Algo {

    public static Algo create(String algoKey) {
        return new Algo() {
            @Override
            public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
                List<Object[]> list = new ArrayList<>();
                while (rows.hasNext()) {
                    list.add(java.util.Arrays.copyOf(rows.next(), rowMeta.getFieldCount()));
                }
                return new MemDataSet(rowMeta, list);
            }
        };
    }

    public abstract DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta);
}
