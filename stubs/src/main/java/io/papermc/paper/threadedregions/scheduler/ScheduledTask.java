// Stand-in for the Paper API's io.papermc.paper.threadedregions.scheduler.ScheduledTask: a task
// body that stops running once cancelled.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Future;
import java.util.function.Consumer;

public final class ScheduledTask implements Runnable {

    private final Consumer<ScheduledTask> body;
    private volatile boolean cancelled;
    volatile Future<?> future;

    ScheduledTask(Consumer<ScheduledTask> body) {
        this.body = body;
    }

    @Override
    public void run() {
        if (!cancelled) body.accept(this);
    }

    public void cancel() {
        cancelled = true;
        if (future != null) future.cancel(false);
    }
}
