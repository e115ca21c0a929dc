package com.talsatra.kafka;

import java.util.Properties;

/**
 * Interface define and describe a Kafka topic of a single type.  This can be used for Producers and Consumers.
 * @param <T> message type of the topic
 */
public interface RegisteredKafkaTopic<T> {
    /**
     * Used as the key for the stored handler and producer. It must be non-null, and reusing a name
     * replaces the earlier registration.
     */
    String getTopicName();
    KafkaMessageHandler<T> getMessageHandler();

    /**
     * Hook to add additional topic-specific properties to be passed when instantiating a producer for the topic. Optional.
     * @param producerProperties the properties to be passed on when creating a producer for the topic.
     */
    default void addAdditionalProducerProperties(Properties producerProperties) {
    }
}
