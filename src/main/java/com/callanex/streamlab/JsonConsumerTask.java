/*
 * Wraps a deferred call of consumer.accept(json, key) as a Runnable.
 */
package com.callanex.streamlab;

import java.util.function.BiConsumer;

import org.json.JSONObject;

public final class JsonConsumerTask implements Runnable {
    public final int kind;
    public final BiConsumer consumer;
    public final JSONObject json;
    public final String key;

    public JsonConsumerTask(BiConsumer consumer, JSONObject json, String key, int kind) {
        this.kind = kind;
        this.consumer = consumer;
        this.json = json;
        this.key = key;
    }

    @Override public void run() {
        // Every kind value, 0 or any other, takes the same path, so kind has no effect on the
        // call.
        switch (kind) {
            case 0:
                JSONObject json = this.json;
                String key = this.key;
                consumer.accept(json, key);
                return;
            default:
                json = this.json;
                key = this.key;
                consumer.accept(json, key);
        }
    }
}
