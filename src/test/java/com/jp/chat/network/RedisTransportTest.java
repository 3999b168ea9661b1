/*
 * The Redis transport on the Redis server that .ci/run starts: payloads published one right after
 * the other by one caller reach the subscribers in the order they were sent, as chat lines must.
 */
package com.jp.chat.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class RedisTransportTest {

    @Test
    void publishesInOrder() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        RedisTransport transport = new RedisTransport("localhost", 6379, "", "jpchat-order-test");
        transport.start(received::add);
        try {
            // The subscriber starts on its own thread, so the first payloads may go unheard.
            for (int i = 0; i < 50 && received.isEmpty(); i++) {
                transport.publish("ready");
                Thread.sleep(100);
            }
            Thread.sleep(200);
            received.clear();
            List<String> sent = IntStream.range(0, 300).mapToObj(Integer::toString).toList();
            sent.forEach(transport::publish);
            for (int i = 0; i < 100 && received.size() < sent.size(); i++) {
                Thread.sleep(100);
            }
            assertEquals(sent, received);
        } finally {
            transport.stop();
        }
    }
}
