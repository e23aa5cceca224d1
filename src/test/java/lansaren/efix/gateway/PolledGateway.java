package lansaren.efix.gateway;

import lansaren.efix.gateway.session.Session;
import lansaren.efix.gateway.session.SessionContext;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Test helper: a real Gateway named GATEWAY whose clock the test moves by hand, polled on its own
 * thread as a caller would. Calls into the gateway go through {@link #call} so they run on that
 * thread.
 */
public class PolledGateway implements AutoCloseable {

    public final AtomicLong time = new AtomicLong(1_000_000_000L);
    public final GatewayContext context = new GatewayContext("GATEWAY");
    public Gateway gateway;

    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private final Thread poller = new Thread(this::pollLoop, "test-poller");

    public PolledGateway(Consumer<GatewayContext> settings) {
        context.setEpochClock(time::get);
        settings.accept(context);
        gateway = new Gateway(context);
        gateway.open();
        poller.start();
    }

    /** Adds a session with TargetCompID target on a free port of 127.0.0.1 and returns it. */
    public Session addSession(String targetCompId, Consumer<SessionContext> settings) {
        return call(() -> {
            SessionContext sessionContext = new SessionContext(gateway);
            sessionContext.setTargetCompId(targetCompId);
            sessionContext.setLocalAddress("127.0.0.1");
            sessionContext.setLocalPort(freePort());
            settings.accept(sessionContext);
            Session session = new Session(sessionContext);
            gateway.addSession(session);
            return session;
        });
    }

    /** Moves the clock by the given milliseconds; the poller picks the new time up. */
    public void advance(long millis) {
        time.addAndGet(millis);
    }

    public <T> T call(Supplier<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void run(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void pollLoop() {
        while (running) {
            Runnable task;
            while ((task = tasks.poll()) != null) {
                task.run();
            }
            if (gateway.poll(100) == 0) {
                Thread.onSpinWait();
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        poller.join();
        gateway.close();
    }
}
