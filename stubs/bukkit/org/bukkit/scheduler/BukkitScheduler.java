/* Stands in for the Bukkit API (org.bukkit.scheduler.BukkitScheduler): the host or a test advances the ticks. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<Timer> timers = new ArrayList<>();
    private long tick;

    private static final class Timer {
        private final Runnable task;
        private final long period;
        private long next;

        private Timer(Runnable task, long next, long period) {
            this.task = task;
            this.next = next;
            this.period = period;
        }
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        timers.add(new Timer(task, tick + delay, period));
    }

    /**
     * 在服务器主线程推进 tick, 执行到期的定时任务
     *
     * @param ticks tick 数 (20 tick = 1 秒)
     */
    public synchronized void tick(long ticks) {
        // Time moves only when tick is called, whereas a real server advances it by itself, 20
        // times a second.
        for (long end = tick + ticks; tick < end; ) {
            tick++;
            for (int i = 0; i < timers.size(); i++) {
                Timer timer = timers.get(i);
                if (timer.next != tick) continue;
                timer.next += timer.period;
                timer.task.run();
            }
        }
    }
}
