// Stand-in for the host platform (kd.bos): database ids, from the in-memory store's sequence.
package kd.bos.db;

import kd.bos.host.Store;

public final class DB {
    private DB() {
    }

    public static long genLongId(String table) {
        return Store.get().newId();
    }
}
