/*
 * Stand-in for Realm's io.realm.OrderedCollectionChangeSet: the indices, in the new results, of
 * objects a committed transaction added to them and of those it modified.
 */
package io.realm;

public class OrderedCollectionChangeSet {
    private final int[] insertions;
    private final int[] changes;

    OrderedCollectionChangeSet(int[] insertions, int[] changes) {
        this.insertions = insertions;
        this.changes = changes;
    }

    public int[] getInsertions() {
        return insertions;
    }

    public int[] getChanges() {
        return changes;
    }
}
