// Stand-in for the host platform (kd.bos): transactions on the in-memory store.
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    /** Starts a transaction: the store as it is now comes back if it is marked for rollback. */
    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
