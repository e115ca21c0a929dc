/*
 * Holds the settings shared by every consumer type and ties them together. The constructor wires
 * this object into the listener and builds a single named thread. Calling start submits the
 * listener to that thread, where it runs its poll loop. The listener calls back through the
 * getters here, most of which delegate to the processor or return fixed limits.
 */
package com.talsatra.kafka;

import com.talsatra.komodo.topology.KafkaTopology;
import com.talsatra.komodo.util.kafka.TopicManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.VoidDeserializer;

/**
 * Abstract class which implements KafkaConsumerSupport.  Provides a constructor which
 * takes in the arguments shared by all consumer types, and a handful
 * of getters which are shared between all consumer types.
 */
abstract class AbstractConsumerSupport<T> implements KafkaConsumerSupport<T> {
	protected final String topicName;
	protected final KafkaTopology talsatraTopology;
	protected final int numPollMessages;
	protected final TopicPartition topicPartition;
	protected final TopicManager topicManager;
	protected final KafkaMessageHandler<T> messageHandler;
	protected final KafkaConsumerProcessor<T> kafkaConsumerProcessor;
	final ExecutorService executorService;
	protected static final VoidDeserializer VOID_DESERIALIZER = new VoidDeserializer();
	protected static final ByteArrayDeserializer BYTE_ARRAY_DESERIALIZER = new ByteArrayDeserializer();
	protected static final int MAX_CONSECUTIVE_FAILURES_ALLOWED = 10;
	private final KafkaConsumerListener<T> kafkaConsumerListener;

	public AbstractConsumerSupport(String topicName, KafkaTopology talsatraTopology, int numPollMessages, TopicManager topicManager,
			KafkaMessageHandler<T> messageHandler, KafkaConsumerProcessor<T> kafkaConsumerProcessor,
			KafkaConsumerListener<T> kafkaConsumerListener) {
		this.topicName = topicName;
		this.talsatraTopology = talsatraTopology;
		this.numPollMessages = numPollMessages;
		this.topicManager = topicManager;
		// Consumers built from this object read only partition 0 of the topic.
		this.topicPartition = new TopicPartition(topicName, 0);
		this.messageHandler = messageHandler;
		this.kafkaConsumerProcessor = kafkaConsumerProcessor;
		this.kafkaConsumerListener = kafkaConsumerListener;
		// The listener fetches its consumers, handler and processor through this object, so the
		// link must be set before start submits it.
		this.kafkaConsumerListener.setKafkaTopic(this);
		// getClass gives the runtime subclass, so a BroadcastConsumerSupport on topic "orders"
		// runs on a thread named "BroadcastConsumerSupport[orders]".
		String threadName = getClass().getSimpleName() + "[" + topicName + "]";
		// The pool has one thread, so a second start would queue another run that begins only
		// after the first loop returns. The thread is non-daemon, so its loop keeps the JVM
		// running.
		this.executorService = Executors.newFixedThreadPool(1,
			new ThreadFactoryBuilder().setNameFormat(threadName).setDaemon(false).setPriority(Thread.NORM_PRIORITY).build());
	}

	@Override
	public void start() {
		executorService.submit(kafkaConsumerListener);
	}

	@Override
	public String getTopicName() {
		return topicName;
	}

	/**
	 * This should be longer than the heartbeat.interval.ms config (see KafkaConsumer).
	 */
	@Override
	public int getPollTimeout() {
		// The listener waits one third of this value between heartbeat polls while a batch is
		// processing.
		return POLL_TIMEOUT_MS;
	}

	@Override
	public int getNumberOfRecordsToProcess(List<ConsumerRecord<Void, byte[]>> records) {
		return kafkaConsumerProcessor.getNumberOfRecordsToProcess(records);
	}

	@Override
	public KafkaMessageHandler<T> getMessageHandler() {
		return messageHandler;
	}

	@Override
	public int processMessages(List<T> messages) {
		return kafkaConsumerProcessor.processMessages(messages);
	}

	@Override
	public int getMaxConsecutiveFailuresAllowed() {
		// After this many consecutive failed batches, the listener starts dead-lettering items.
		return MAX_CONSECUTIVE_FAILURES_ALLOWED;
	}

	@Override
	public int getMaxDataItemsToDeadletterOnError() {
		// Only the first item of a failing batch is dead-lettered. Its offset is committed, and
		// the rest are read again.
		return 1;
	}

	@Override
	public void onDeadLetteringDataItems(List<T> dataItems) {
		kafkaConsumerProcessor.onDeadLetteringDataItems(dataItems);
	}

	@Override
	public int timeToPauseOnEmptyProcessList(List<ConsumerRecord<Void, byte[]>> records) {
		return kafkaConsumerProcessor.timeToPauseOnEmptyProcessList(records);
	}
}
