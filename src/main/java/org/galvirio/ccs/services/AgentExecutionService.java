package org.galvirio.ccs.services;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.ServiceLifecycle;

/**
 * Runs the agent's tasks, once or periodically, on daemon threads. It stops when the agent shuts
 * down.
 */
public class AgentExecutionService implements AgentService, ServiceLifecycle {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "agentExecutionService");
        t.setDaemon(true);
        return t;
    });

    @Override
    public String getAgentServiceName() {
        return "agentExecutionService";
    }

    /**
     * A task for the given runnable, run by {@link AgentTask#start()}.
     */
    public AgentTask task(Runnable runnable) {
        return new AgentTask(runnable);
    }

    @Override
    public void preShutdown() {
        executor.shutdown();
    }

    /**
     * A task to run once, or every period when one is given.
     */
    public class AgentTask {

        private final Runnable runnable;
        private Duration period;

        AgentTask(Runnable runnable) {
            this.runnable = runnable;
        }

        public AgentTask withPeriod(Duration period) {
            this.period = period;
            return this;
        }

        /**
         * Runs the task now, and then every period if one was given.
         */
        @SuppressWarnings("unchecked")
        public Future<Void> start() {
            if (period == null) {
                return executor.submit(runnable, null);
            }
            return (Future<Void>) executor.scheduleAtFixedRate(runnable, 0, period.toNanos(), TimeUnit.NANOSECONDS);
        }
    }
}
