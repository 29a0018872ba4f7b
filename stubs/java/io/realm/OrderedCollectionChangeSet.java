// Stand-in for Realm Java 4.x's io.realm.OrderedCollectionChangeSet, written from the app's callers.
package io.realm;

/**
 * What changed in a collection since the listener's last call. Deletion ranges hold old indexes,
 * insertion and change ranges new ones; a moved element is a deletion plus an insertion.
 */
public interface OrderedCollectionChangeSet {
    Range[] getDeletionRanges();

    Range[] getInsertionRanges();

    Range[] getChangeRanges();

    class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }
}
