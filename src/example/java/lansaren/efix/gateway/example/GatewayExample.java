/*
 * Starts a gateway, registers its sessions, then busy-polls it on the main thread. A
 * standard-input watcher thread and a shutdown hook can stop the loop, and both do it only by
 * interrupting that thread. After the loop the gateway is told to close, polled until it reports
 * readiness, and only then closed.
 */
package lansaren.efix.gateway.example;

import lansaren.efix.gateway.Gateway;
import lansaren.efix.gateway.GatewayContext;
import lansaren.efix.gateway.session.Session;
import lansaren.efix.gateway.session.SessionContext;

import java.util.concurrent.locks.LockSupport;

/**
 * Runs a gateway with SenderCompID args[0] and one session per further argument TARGETCOMPID:PORT
 * on 127.0.0.1, polling it until standard input closes or the process is interrupted.
 */
public class GatewayExample {

    public static void main(String[] args) throws Exception {
        GatewayContext context = new GatewayContext(args[0]);
        context.setSenderCompId(args[0]);

        Gateway gateway = new Gateway(context);
        gateway.open();

        for (int i = 1; i < args.length; i++) {
            // Each argument needs a colon. Without one, targetAndPort[1] throws
            // ArrayIndexOutOfBoundsException, and a port that is not a number throws
            // NumberFormatException at parseInt.
            String[] targetAndPort = args[i].split(":");
            SessionContext sessionContext = new SessionContext(gateway);
            sessionContext.setTargetCompId(targetAndPort[0]);
            sessionContext.setLocalAddress("127.0.0.1");
            sessionContext.setLocalPort(Integer.parseInt(targetAndPort[1]));
            gateway.addSession(new Session(sessionContext));
        }

        // The polling thread is captured here so the two other threads have a handle to interrupt.
        Thread poller = Thread.currentThread();
        Thread stdinWatcher = new Thread(() -> {
            try {
                while (System.in.read() >= 0) {
                    // read until standard input closes
                }
            } catch (Exception ignored) {
                // treated as closed
            }
            poller.interrupt();
        });
        // A daemon thread, so a read still blocked on standard input does not keep the JVM alive.
        stdinWatcher.setDaemon(true);
        stdinWatcher.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            poller.interrupt();
            try {
                // The hook waits up to 10 s for the main thread to finish the close sequence,
                // because the JVM halts once hooks return.
                poller.join(10_000);
            } catch (InterruptedException ignored) {
                // exit anyway
            }
        }));

        // Thread.interrupted() clears the flag as it reads it, so the interrupt that ends this
        // loop is not still pending during the close loop below.
        while (!Thread.interrupted()) {
            if (gateway.poll(100) == 0) {
                // Parks for 1 ms only when a poll found no work, so an idle gateway does not spin
                // a core.
                LockSupport.parkNanos(1_000_000);
            }
        }

        gateway.signalToClose();
        // Keeps polling, without parking, until readyToClose() is true; close() is reached only
        // after that.
        while (!gateway.readyToClose()) {
            gateway.poll(100);
        }
        gateway.close();
    }
}
