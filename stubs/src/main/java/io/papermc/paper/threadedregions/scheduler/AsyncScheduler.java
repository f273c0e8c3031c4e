// Stand-in for the Paper API's io.papermc.paper.threadedregions.scheduler.AsyncScheduler: real
// delays on daemon threads.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public final class AsyncScheduler {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "async-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The plugin argument is ignored here, so tasks are not tied to their plug-in; in Paper the
     * scheduler keeps tasks per plug-in and cancels them when that plug-in is disabled.
     */
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        ScheduledTask scheduled = new ScheduledTask(task);
        scheduled.future = executor.scheduleAtFixedRate(scheduled, initialDelay, period, unit);
        return scheduled;
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        ScheduledTask scheduled = new ScheduledTask(task);
        scheduled.future = executor.schedule(scheduled, delay, unit);
        return scheduled;
    }
}
