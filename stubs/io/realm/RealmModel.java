/*
 * Stand-in for Realm's model marker (io.realm.RealmModel). See Realm.java.
 */
package io.realm;

public interface RealmModel {
}
