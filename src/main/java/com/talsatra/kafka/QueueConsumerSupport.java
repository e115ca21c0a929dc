/*
 * Consumer support whose Kafka consumer joins a named consumer group, so consumers sharing that
 * group divide the topic's partitions between them. Polling and processing are inherited. This
 * class only decides how the consumer is configured and how it is wrapped.
 */
package com.talsatra.kafka;

import com.talsatra.komodo.topology.KafkaTopology;
import com.talsatra.komodo.util.kafka.SingleTopicPartitionConsumer;
import com.talsatra.komodo.util.kafka.TopicManager;

import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;

class QueueConsumerSupport<T> extends AbstractConsumerSupport<T> {

    private final String consumerGroup;

    public QueueConsumerSupport(
            String topicName,
            KafkaTopology talsatraTopology,
            final int numPollMessages,
            TopicManager topicManager,
            KafkaMessageHandler<T> messageHandler,
            KafkaConsumerProcessor<T> kafkaConsumerProcessor,
            KafkaConsumerListener<T> kafkaConsumerListener,
            String consumerGroup) {
        super(topicName, talsatraTopology, numPollMessages, topicManager, messageHandler, kafkaConsumerProcessor, kafkaConsumerListener);
        this.consumerGroup = consumerGroup;
    }

    @Override
    public Consumer<Void, byte[]> createKafkaConsumer() {
        // 280_000 is the upper bound that defaultConsumerProperties clamps to, so the poll
        // interval and session timeout are 280000 ms and the request timeout is 290000 ms.
        final Properties consumerProperties = KafkaConsumerSupport.defaultConsumerProperties(topicName, talsatraTopology, consumerGroup, 280_000, numPollMessages);
        // Applied after the defaults, so anything the processor sets, including the group id,
        // takes precedence.
        kafkaConsumerProcessor.overrideConsumerProperties(consumerProperties);
        return new KafkaConsumer<>(consumerProperties, VOID_DESERIALIZER, BYTE_ARRAY_DESERIALIZER);
    }

    @Override
    public SingleTopicPartitionConsumer createSingleTopicPartitionConsumer(Consumer<Void, byte[]> consumer) {
        // Wraps the consumer for the inherited topicPartition with rebalance support, as group
        // membership requires.
        return SingleTopicPartitionConsumer.fromExistingTopicWithRebalance(topicPartition, consumer, topicManager);
    }
}
