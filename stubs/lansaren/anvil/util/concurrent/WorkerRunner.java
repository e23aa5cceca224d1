// Stand-in for the outside anvil utility library (not part of efix): only the members efix calls.
package lansaren.anvil.util.concurrent;

import java.util.concurrent.ThreadFactory;

import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import org.agrona.concurrent.Agent;
import org.agrona.concurrent.AgentRunner;

/**
 * Runs a worker on Agrona's AgentRunner: onOpen(), then doWork() with the idle strategy until close(),
 * then onClose(), all on the worker's thread. An exception from doWork is logged and the loop goes on.
 */
public class WorkerRunner {

    private static final Log LOG = LogFactory.getLog(WorkerRunner.class);

    private final ThreadFactory threadFactory;
    private final AgentRunner runner;

    public WorkerRunner(ThreadFactory threadFactory, AbstractWorker worker, IdleStrategy idleStrategy) {
        this.threadFactory = threadFactory;
        this.runner = new AgentRunner(idleStrategy, e -> LOG.error("Worker error: %s").with(e), null, new Agent() {
            @Override
            public void onStart() {
                worker.onOpen();
            }

            @Override
            public int doWork() {
                return worker.doWork();
            }

            @Override
            public void onClose() {
                worker.onClose();
            }

            @Override
            public String roleName() {
                return worker.getClass().getSimpleName();
            }
        });
    }

    public void open() {
        // Not AgentRunner.startOnThread: it renames the thread after roleName().
        threadFactory.newThread(runner).start();
    }

    /** Stops the worker and waits for its thread to end. */
    public void close() {
        runner.close();
    }
}
