// Stand-in for Cosmic's kd.bos.dataentity.entity.DataEntityBase: the base of data entities, known by primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
