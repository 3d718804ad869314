/*
 * Tests EventWorker's storage and batched upload against a JDK HttpServer on a free local port.
 * Its /events handler records each request body and answers with the status held in status. Events
 * go through an SQLiteEventStore, and the tests watch the store's size and the recorded batches to
 * see what was kept and what was sent. The third test runs the worker's coroutines on a
 * hand-driven task queue, so the order of pause, add and queued work is fixed.
 */
package com.appodeal.ads.services.stack_analytics.event_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import com.appodeal.ads.services.stack_analytics.DataProvider;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.ExecutorsKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class EventWorkerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> batches = new LinkedBlockingQueue<>();
    /**
     * volatile, because the server's handler thread reads it while the test thread changes it.
     */
    private volatile int status = 200;
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 has the system choose a free port, and url is built from the bound port after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            batches.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A response length of -1 sends headers with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private EventWorker worker(SQLiteEventStore store, String url, long batchSize, long delayMillis) {
        // Coroutines run on the IO dispatcher, so tests wait on the store or on batches rather
        // than on the worker.
        return new EventWorker(context, store, new DataProvider(context), url, batchSize, delayMillis,
                CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()));
    }

    private static EventPayload event(int n) {
        return new EventPayload(Collections.singletonMap("n", n));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void storesEventsAndSendsBatches() throws Exception {
        SQLiteEventStore store = new SQLiteEventStore(context);
        EventWorker worker = worker(store, url, 2, 300);
        worker.add(event(1));
        // A single event is below the batch size of 2, so it stays stored.
        await(() -> store.isDatabaseOpen() && store.size() == 1);
        worker.add(event(2));
        String batch = batches.poll(5, TimeUnit.SECONDS);
        // Reaching the batch size sends both events in one body, newest first, and the store
        // empties once the send succeeds.
        assertEquals("[{\"n\":2},{\"n\":1}]", batch);
        await(() -> store.size() == 0);

        worker.add(event(3));
        // A lone event below the batch size is not sent within 400 ms; resume() then sends it as a
        // batch of one.
        assertNull(batches.poll(400, TimeUnit.MILLISECONDS));
        worker.resume();
        assertEquals("[{\"n\":3}]", batches.poll(5, TimeUnit.SECONDS));
        await(() -> store.size() == 0);
    }

    @Test
    public void keepsEventsOnFailedSendWithoutUrlOrOffline() throws Exception {
        SQLiteEventStore store = new SQLiteEventStore(context);
        await(store::isDatabaseOpen);
        // Each case below must keep its event: a 500 reply, a null URL and no active network,
        // which leaves 3 stored.
        status = 500;
        worker(store, url, 1, 0).add(event(1));
        // The 500 request still reaches the server, so that event was sent and then kept.
        assertNotNull(batches.poll(5, TimeUnit.SECONDS));
        worker(store, null, 1, 0).add(event(2));
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        worker(store, url, 1, 0).add(event(3));
        // Neither the null-URL worker nor the offline one reaches the server.
        assertNull(batches.poll(400, TimeUnit.MILLISECONDS));
        assertEquals(3, store.size());
    }

    @Test
    public void sendsAgainAfterPauseCancelsAQueuedRequest() throws Exception {
        SQLiteEventStore store = new SQLiteEventStore(context);
        await(store::isDatabaseOpen);
        // Tasks queue here instead of running, so the test decides when each coroutine step runs.
        Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
        EventWorker worker = new EventWorker(context, store, new DataProvider(context), url, 1, 0,
                CoroutineScopeKt.CoroutineScope(ExecutorsKt.from(tasks::add)));
        worker.add(event(1));
        // Runs only the first queued step, so the rest of event 1's handling is still pending when
        // pause() is called.
        tasks.poll().run();
        worker.pause();
        worker.add(event(2));
        // Drains every task, including ones queued by tasks run earlier in the loop, until the
        // queue is empty.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        // The first batch to reach the server carries event 2 alone.
        assertEquals("[{\"n\":2}]", batches.poll(1, TimeUnit.SECONDS));
    }
}
