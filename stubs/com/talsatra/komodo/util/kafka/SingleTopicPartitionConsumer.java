// Stand-in for the unavailable internal library: only the members this project calls.
package com.talsatra.komodo.util.kafka;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * A Kafka consumer seen through one partition of one topic.
 */
public class SingleTopicPartitionConsumer {
	private final TopicPartition topicPartition;
	private final Consumer<Void, byte[]> consumer;

	private SingleTopicPartitionConsumer(TopicPartition topicPartition, Consumer<Void, byte[]> consumer) {
		this.topicPartition = topicPartition;
		this.consumer = consumer;
	}

	/**
	 * Assigns the partition to the consumer, outside any group.
	 */
	public static SingleTopicPartitionConsumer fromExistingTopic(TopicPartition topicPartition, Consumer<Void, byte[]> consumer,
			TopicManager topicManager) {
		consumer.assign(List.of(topicPartition));
		return new SingleTopicPartitionConsumer(topicPartition, consumer);
	}

	/**
	 * Subscribes the consumer to the partition's topic in its group, which shares the partitions
	 * among its members.
	 */
	public static SingleTopicPartitionConsumer fromExistingTopicWithRebalance(TopicPartition topicPartition,
			Consumer<Void, byte[]> consumer, TopicManager topicManager) {
		consumer.subscribe(List.of(topicPartition.topic()));
		return new SingleTopicPartitionConsumer(topicPartition, consumer);
	}

	public List<ConsumerRecord<Void, byte[]>> poll(long timeoutMillis) {
		return consumer.poll(Duration.ofMillis(timeoutMillis)).records(topicPartition);
	}

	public TopicPartition getTopicPartition() {
		return topicPartition;
	}

	public long position() {
		return consumer.position(topicPartition);
	}

	public void seek(long offset) {
		consumer.seek(topicPartition, offset);
	}

	public void commitOffset(long offset) {
		consumer.commitSync(Map.of(topicPartition, new OffsetAndMetadata(offset)));
	}

	public void close() {
		consumer.close();
	}
}
