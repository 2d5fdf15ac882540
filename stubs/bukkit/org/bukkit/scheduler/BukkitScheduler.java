/* Stands in for the Bukkit API (org.bukkit.scheduler.BukkitScheduler): the host or a test advances the ticks. */
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<long[]> due = new CopyOnWriteArrayList<>();
    private final List<Runnable> timers = new CopyOnWriteArrayList<>();
    private long tick;

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        due.add(new long[] { tick + delay, period });
        timers.add(task);
    }

    /**
     * 在服务器主线程推进 tick, 执行到期的定时任务
     *
     * @param ticks tick 数 (20 tick = 1 秒)
     */
    public synchronized void tick(long ticks) {
        for (long end = tick + ticks; tick < end; ) {
            tick++;
            for (int i = 0; i < due.size(); i++) {
                long[] next = due.get(i);
                if (next[0] != tick) continue;
                next[0] += next[1];
                timers.get(i).run();
            }
        }
    }
}
