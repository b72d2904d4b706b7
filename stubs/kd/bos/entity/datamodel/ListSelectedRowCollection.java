// Stand-in for Cosmic's kd.bos.entity.datamodel.ListSelectedRowCollection: the rows picked in a list form.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
}
