package com.talsatra.kafka;

import com.talsatra.komodo.topology.KafkaTopology;
import com.talsatra.komodo.util.kafka.SingleTopicPartitionConsumer;
import com.talsatra.komodo.util.kafka.TopicManager;

import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * The class which creates the consumers used to connect to and interact with kafka.
 *
 * @param <T> The type of Kafka message that will be handled by this consumer.
 */
class BroadcastConsumerSupport<T> extends AbstractConsumerSupport<T> {

	public BroadcastConsumerSupport(String topicName, KafkaTopology talsatraTopology, int numPollMessages, TopicManager topicManager,
		KafkaMessageHandler<T> messageHandler, KafkaConsumerProcessor<T> kafkaConsumerProcessor,
		KafkaConsumerListener<T> kafkaConsumerListener) {
		super(topicName, talsatraTopology, numPollMessages, topicManager, messageHandler, kafkaConsumerProcessor, kafkaConsumerListener);
	}

	@Override
	public Consumer<Void, byte[]> createKafkaConsumer() {
		Properties consumerProperties = KafkaConsumerSupport.defaultConsumerProperties(topicName, talsatraTopology, "",
			280000, numPollMessages);

		//only start reading from offsets created after the subscription
		consumerProperties.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");

		// Runs last, so processor settings override both the defaults and the offset reset above.
		kafkaConsumerProcessor.overrideConsumerProperties(consumerProperties);

		// Keys are discarded as Void. Values stay raw bytes until the message handler parses them.
		return new KafkaConsumer<>(consumerProperties, VOID_DESERIALIZER, BYTE_ARRAY_DESERIALIZER);
	}

	@Override
	public SingleTopicPartitionConsumer createSingleTopicPartitionConsumer(Consumer<Void, byte[]> consumer) {
		// Uses the partition-0 TopicPartition built in the superclass.
		return SingleTopicPartitionConsumer.fromExistingTopic(topicPartition, consumer, topicManager);
	}
}
