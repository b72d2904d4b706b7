// Stand-in for Cosmic's kd.bos.entity.EntityType: the metadata of an entity (here of a form's model), known by name.
package kd.bos.entity;

public class EntityType {
    private final String name;

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
