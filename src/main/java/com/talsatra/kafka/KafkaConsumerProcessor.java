package com.talsatra.kafka;

import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * An interface for defining how Kafka messages should be processed.
 */
public interface KafkaConsumerProcessor<T> {

	/**
	 * In milliseconds, the default for timeToPauseOnEmptyProcessList.
	 */
	int DEFAULT_PAUSE_TIME = 500;

	/**
	 * Processes the given messages.
	 *
	 * @return the number of messages, counted from the start, whose offsets may be committed
	 */
	int processMessages(List<T> messages);

	/**
	 * Called with the messages that are dead lettered after repeated failures.
	 */
	void onDeadLetteringDataItems(List<T> dataItems);

	Class<T> getSupportedMessageType();

	/**
	 * Returns how many of the polled records should be processed now; by default all of them.
	 */
	default int getNumberOfRecordsToProcess(List<ConsumerRecord<Void, byte[]>> records) {
		// Returning 0 pauses and rereads the same records. The value must not exceed
		// records.size(), since it ends a subList.
		return records.size();
	}

	/**
	 * Returns how long to pause, in milliseconds, when no records are to be processed.
	 */
	default int timeToPauseOnEmptyProcessList(List<ConsumerRecord<Void, byte[]>> records) {
		return DEFAULT_PAUSE_TIME;
	}

	/**
	 * BroadcastConsumerSupport calls this after setting its defaults, so values set here replace
	 * them.
	 */
	default void overrideConsumerProperties(Properties consumerProperties) {
		// Override this method to set consumer properties
	}

}
