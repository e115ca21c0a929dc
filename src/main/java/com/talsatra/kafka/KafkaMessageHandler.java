/*
 * Converts typed values to and from raw Kafka message bytes.
 */
package com.talsatra.kafka;

public interface KafkaMessageHandler<V> {
    byte[] toKafkaMessageValue(V data) throws Exception;

    V fromKafkaMessageValue(byte[] data) throws Exception;

    Class<?> getSupportedMessageType();
}
