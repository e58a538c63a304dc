// Stand-in for the host platform (kd.bos): the runner's commands for the document editor, trees,
// search boxes and uploads (upload, tree, check, search, office).
package kd.bos.host;

import java.io.PrintStream;

final class Commands {
    private Commands() {
    }

    static void run(Runner runner, FormView view, String cmd, String rest, PrintStream out) {
        throw new IllegalArgumentException("unknown command " + cmd);
    }
}
