/*
 * Stand-in for a name that no package holds, only so that DispatchTask compiles; its kind 13 is
 * no job and ends in the first commit's own throw.
 */
package androidx.datastore.preferences.protobuf;

public final class h_2 {

    public static void A(Object target) {
    }
}
