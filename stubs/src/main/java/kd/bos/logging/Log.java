// Stand-in for the host platform: the logger the plug-ins write to.
package kd.bos.logging;

public interface Log {
    void info(String msg);
}
