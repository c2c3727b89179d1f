// Stand-in for Realm's io.realm.RealmObject (Realm's native library can't run here, and its models
// need Realm's bytecode transformer).
package io.realm;

/**
 * Base class of the models the store keeps. The store reads and writes their fields by reflection
 * (every non-static, non-transient, non-final field, up the class chain), so a model needs nothing
 * from this class but the type, and a no-argument constructor.
 */
public abstract class RealmObject {
}
