// Stand-in for the Unity ad adapter's dispatch group (obfuscated common.a_2; not served): counts
// the signal requests under way and runs a task once all have left.
package com.unity3d.scar.adapter.common;

public class a_2 {
    private int pending;
    private Runnable whenDone;

    public synchronized void enter() {
        pending++;
    }

    public void leave() {
        Runnable task;
        synchronized (this) {
            if (pending > 0) {
                pending--;
            }
            task = pending == 0 ? whenDone : null;
            if (task != null) {
                whenDone = null;
            }
        }
        if (task != null) {
            task.run();
        }
    }

    public void whenDone(Runnable task) {
        synchronized (this) {
            if (pending > 0) {
                whenDone = task;
                return;
            }
        }
        task.run();
    }
}
