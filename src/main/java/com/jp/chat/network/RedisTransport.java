/*
 * Carries raw chat payloads between servers over one Redis Pub/Sub channel, using a small Jedis
 * pool shared by the publisher and the subscriber. start pings Redis first, so an unreachable
 * server makes start throw before any thread exists. It then runs a daemon thread that holds a
 * blocking subscribe and hands each message to the receiver on that thread. publish sends the
 * payloads one at a time, in order, on one virtual thread. stop clears the running flag before
 * unsubscribing, so the subscriber loop exits instead of reconnecting, waits for publishes in
 * flight, and then closes the pool.
 */
package com.jp.chat.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

/**
 * Redis Pub/Sub transport. Publishes and subscribes a single channel; Redis delivers
 * published messages to this subscriber, so nothing is stored or re-read. The subscriber
 * runs on its own thread and resubscribes after an error.
 */
final class RedisTransport implements Network.Transport {

    private final String host;
    private final int port;
    private final String password;
    private final String channel;

    /**
     * Created in start, so publish is a no-op until start has run.
     */
    private JedisPool pool;
    /**
     * Runs the publishes one after another on one virtual thread, so peers get them in the order
     * they were sent; stop waits for it, so the last message sent before stop (the shutdown
     * notice) still goes out before the pool closes.
     */
    private ExecutorService publisher;
    private JedisPubSub subscriber;
    private Thread thread;
    /**
     * Volatile because stop writes it on the caller's thread while the subscriber thread reads it
     * on every loop pass and after every error.
     */
    private volatile boolean running;

    RedisTransport(String host, int port, String password, String channel) {
        this.host = host;
        this.port = port;
        // An empty password becomes null, so the pool connects without authenticating.
        this.password = password == null || password.isEmpty() ? null : password;
        this.channel = channel;
    }

    @Override
    public void start(Consumer<String> receiver) {
        JedisPoolConfig config = new JedisPoolConfig();
        // At most eight pooled connections, shared by the subscriber and all concurrent publishes;
        // 3000 on the next line is the connection timeout in milliseconds.
        config.setMaxTotal(8);
        pool = new JedisPool(config, host, port, 3000, password);
        // The ping fails fast if the host, port or password is wrong, and the exception reaches
        // the caller of start after the pool is closed.
        try (Jedis probe = pool.getResource()) {
            probe.ping();
        } catch (RuntimeException exception) {
            pool.close();
            pool = null;
            throw exception;
        }

        running = true;
        publisher = Executors.newSingleThreadExecutor(Thread.ofVirtual().factory());
        subscriber = new JedisPubSub() {
            @Override
            public void onMessage(String receivedChannel, String message) {
                receiver.accept(message);
            }

            // A stop that came before this subscribe took effect found nothing to unsubscribe.
            @Override
            public void onSubscribe(String subscribedChannel, int subscribedChannels) {
                if (!running) {
                    unsubscribe();
                }
            }
        };
        // When unsubscribe ends subscribe normally, the loop re-checks running and stops. On an
        // error while still running, it waits two seconds and subscribes again with a fresh pooled
        // connection.
        thread = new Thread(() -> {
            while (running) {
                try (Jedis jedis = pool.getResource()) {
                    jedis.subscribe(subscriber, channel); // blocks until unsubscribed or an error
                } catch (RuntimeException exception) {
                    if (!running) {
                        return;
                    }
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }, "JP-network-redis");
        // Daemon, so a subscriber blocked in subscribe never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void publish(String raw) {
        if (pool == null) {
            return;
        }
        // The publish is queued for the publishing thread, so the caller never waits on the
        // network.
        try {
            publisher.execute(() -> {
                try (Jedis jedis = pool.getResource()) {
                    jedis.publish(channel, raw);
                } catch (RuntimeException ignored) {
                    // Best-effort; a failed publish is dropped.
                }
            });
        } catch (RejectedExecutionException stopped) {
            // A publish that races stop is dropped the same way.
        }
    }

    @Override
    public void stop() {
        running = false;
        if (subscriber != null && subscriber.isSubscribed()) {
            try {
                subscriber.unsubscribe();
            } catch (RuntimeException ignored) {
                // Ignored on shutdown.
            }
        }
        if (publisher != null) {
            publisher.shutdown();
            try {
                publisher.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        if (pool != null) {
            pool.close();
        }
    }
}
