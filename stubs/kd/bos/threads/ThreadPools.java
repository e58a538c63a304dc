// Stand-in for the host platform (kd.bos): background tasks; run at once on the caller's thread.
package kd.bos.threads;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
