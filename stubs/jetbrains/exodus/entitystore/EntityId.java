// Stand-in for the entity store's entity id: a type id and a local id within that type.
package jetbrains.exodus.entitystore;

public interface EntityId {
    int getTypeId();

    long getLocalId();
}
