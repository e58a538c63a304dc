// Stand-in for the host platform (kd.bos): a logger writing to stderr.
package kd.bos.logging;

/**
 * Writes each message as one stderr line; warn appends only the throwable's text.
 */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String msg) {
        System.err.println(level + " " + name + ": " + msg);
    }

    public void info(String msg) {
        write("INFO", msg);
    }

    public void warn(String msg, Throwable t) {
        write("WARN", msg + " " + t);
    }

    public void error(String msg) {
        write("ERROR", msg);
    }

    public void error(String msg, Object arg) {
        write("ERROR", msg + " " + arg);
    }
}
