// Replacement for Realm's io.realm.RealmObject: base class of the stored models (see io.realm.Realm).
package io.realm;

public abstract class RealmObject {
}
