// Stand-in for the Paper API's io.papermc.paper.threadedregions.scheduler.EntityScheduler: the
// stand-in server has a single region, so the task runs at once on the calling thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public final class EntityScheduler {

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        ScheduledTask scheduled = new ScheduledTask(task);
        scheduled.run();
        return scheduled;
    }
}
