package uk.co.quaveno.publications.process;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-publication lock inside this JVM: work on one pid waits while another thread holds it.
 */
public final class SynchroniseLock {

    private static final Set<String> locked = new HashSet<String>();

    private SynchroniseLock() {
    }

    /**
     * Waits until no other thread holds the pid, then holds it.
     */
    public static void obtainLock(String pid) {
        synchronized (locked) {
            // An interrupt does not end the wait, so the pid is always taken before returning. The
            // interrupt flag is set again afterwards so the caller still sees it.
            boolean interrupted = false;
            while (locked.contains(pid)) {
                try {
                    locked.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            locked.add(pid);
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void release(String pid) {
        synchronized (locked) {
            locked.remove(pid);
            // This wakes every waiter, because waiters may want different pids. A single notify
            // could wake a thread whose pid is still held and leave the others asleep.
            locked.notifyAll();
        }
    }
}
