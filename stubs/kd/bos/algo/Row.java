// Stand-in for Cosmic's kd.bos.algo.Row: one row of a DataSet, read by index or by field name (any letter case).
package kd.bos.algo;

import java.util.Date;

public interface Row {

    Object get(int index);

    Date getDate(String field);

    Long getLong(String field);

    String getString(String field);
}
