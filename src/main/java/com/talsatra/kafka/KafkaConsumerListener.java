package com.talsatra.kafka;

import com.talsatra.komodo.util.kafka.SingleTopicPartitionConsumer;
import com.appiancorp.common.monitoring.Stopwatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

/**
 * This class contains the actual logic used to consume from kafka.  This class handles logic like
 * recreating consumers if the consumer connection is lost, and handling failed messages.
 *
 * Messages are processed on a separate thread so that the consumer can keep sending heartbeats
 * to the kafka broker while waiting for processing to complete.
 */
public class KafkaConsumerListener<T> implements Runnable {
	public static final Logger log = Logger.getLogger(KafkaConsumerListener.class);

	//main loop won't hit kafka if isClosed is true
	private final AtomicBoolean isClosed = new AtomicBoolean(false);
	/**
	 * Never reset, so initialization happens once per instance.
	 */
	private final AtomicBoolean isInitialized = new AtomicBoolean(false);
	private final AtomicBoolean isRunning = new AtomicBoolean(false);

	private KafkaConsumerSupport<T> kafkaTopic;
	private final String listenerId;
	private final String listenerName;
	/**
	 * One thread, so at most one batch is in flight while the polling thread keeps heartbeating.
	 */
	private final ExecutorService handleMessages = Executors.newFixedThreadPool(1);
	private final KafkaMetricsCollector metricsCollector;
	private final Supplier<Long> highWaterMarkQueueSize;
	private final Supplier<Double> highWaterMarkTimeSec;
	/**
	 * Updated from the processing thread.
	 */
	private int consecutiveFailureCount = 0; // The number of consecutive failed attempts while consuming from this consumer
	private final boolean shouldCommit;
	private Consumer<Void, byte[]> consumer;
	private SingleTopicPartitionConsumer singleTopicPartitionConsumer = null;

	public KafkaConsumerListener(String logPrefix, Supplier<Long> highWaterMarkQueueSize, Supplier<Double> highWaterMarkTimeSec, KafkaMetricsCollector collector) {
		this(logPrefix, highWaterMarkQueueSize, highWaterMarkTimeSec, collector, true);
	}

	public KafkaConsumerListener(String logPrefix, Supplier<Long> highWaterMarkQueueSize, Supplier<Double> highWaterMarkTimeSec, KafkaMetricsCollector collector, boolean shouldCommit) {
		this.listenerId = logPrefix;
		this.listenerName = this.getClass().getSimpleName() + "[" + listenerId + "]" ;
		this.highWaterMarkQueueSize = highWaterMarkQueueSize;
		this.highWaterMarkTimeSec = highWaterMarkTimeSec;
		this.metricsCollector = collector;
		this.shouldCommit = shouldCommit;
	}

	void setKafkaTopic(KafkaConsumerSupport<T> topic) {
		this.kafkaTopic = topic;
	}

	/**
	 * Counted on every call, including the first connection. The old consumer is closed before a
	 * new one is created.
	 */
	private void reconnectConsumers() {
		metricsCollector.incrementConsumerRecreation(kafkaTopic.getTopicName());
		if (singleTopicPartitionConsumer != null) {
			log.info("Closing existing consumer to reconnect " + listenerName);
			singleTopicPartitionConsumer.close();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				log.debug("Closing Listener",  e);
				// An interrupt closes the listener, yet a new consumer is still created below.
				isClosed.set(true);
			}
		}

		consumer = kafkaTopic.createKafkaConsumer();
		log.info("created kafka consumer for " + listenerName);
		singleTopicPartitionConsumer = kafkaTopic.createSingleTopicPartitionConsumer(consumer);
		log.info("created SingleTopicPartitionConsumer for " + listenerName);
	}

	@Override
	public void run() {
		isRunning.set(true);
		try {
			initializeListener();

			//Making poll timeout shorter (1/3 of max allowed) so we send more heartbeats to kafka broker
			final long taskPollTimeout = kafkaTopic.getPollTimeout() / 3;

			while (!isClosed.get()) {
				try {
					List<ConsumerRecord<Void, byte[]>> records = singleTopicPartitionConsumer.poll(kafkaTopic.getPollTimeout());
					if (records.isEmpty()) {
						//Nothing was polled, so report an empty queue
						metricsCollector.recordNumberInQueueMetric(0L, kafkaTopic.getTopicName());
					}
					// Rebuilt every pass because a reconnect replaces the consumer.
					final ImmutableSet<TopicPartition> partitionSet = ImmutableSet.of(singleTopicPartitionConsumer.getTopicPartition());
					// Checked again because cancel() may run during the blocking poll. Such
					// records are not processed and not committed.
					if (!isClosed.get() && !records.isEmpty()) {
						processRecords(taskPollTimeout, records, partitionSet);
					}
				} catch (Exception error) {
					// Any error reconnects unless closing. Once closing, it is only logged and the
					// loop ends. A failed reconnect is logged, and the next poll, on the closed
					// consumer, fails and reconnects again.
					String msg = String.format(listenerName + " has failed with the error: %s", error.getMessage());
					if (!isClosed.get()) {
						log.error(msg, error);
						try {
							reconnectConsumers();
						} catch (Exception reconnectError) {
							log.error("Error during " + listenerName + " reconnection, will retry", reconnectError);
						}
					} else {
						log.info(msg);
					}
				}
			}
		} finally {
			if (consumer != null) {
				consumer.close();
			}
			handleMessages.shutdown();
			isRunning.set(false);
			log.info(listenerName + " has stopped");
		}
		log.info(listenerName + " has finished");
	}

	/**
	 * Attempts to initialize the Kafka Listener until it is initialized or closed
	 */
	private void initializeListener() {
		// Retries every 5 s. An interrupt while waiting aborts run() with a RuntimeException.
		while (!isClosed.get() && !isInitialized.get()) {
			try {
				log.info("Starting  " + listenerName + " ...");
				reconnectConsumers();
				isInitialized.set(true);
			} catch (Exception e) {
				log.error("Error during " + listenerName + " creation, will retry in 5s", e);
				try {
					Thread.sleep(TimeUnit.SECONDS.toMillis(5));
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				}
			}
		}
	}

	/**
	 * The partition is paused while a batch is processed. Offsets are then rewound or committed:
	 * with 20 records and position 120, initialOffset is 100. A null commitIndex seeks back to
	 * 100. An index of 15 commits and seeks to 115. An index of 20 commits 120 and needs no seek.
	 */
	private void processRecords(long taskPollTimeout, List<ConsumerRecord<Void, byte[]>> records, ImmutableSet<TopicPartition> partitionSet) {
		boolean isReconnected = false;
		recordNumQueued(singleTopicPartitionConsumer, partitionSet, kafkaTopic.getTopicName());
		// Assumes the polled records are contiguous and end at the current position.
		final Long initialOffset = singleTopicPartitionConsumer.position() - records.size();
		Integer commitIndex = null;
		try {
			// Keeps the heartbeat polls below from fetching new records while this batch is in
			// flight.
			consumer.pause(partitionSet);
			// TODO if getNumberOfRecordsToProcess starts increasing for a consumer, then at some point (with the assumption the processing always takes > heartbeat timeout) consumer.poll() will never return
			// Consider having a max cap on how long we can poll for a single consumer
			final int numberOfRecordsToProcess = kafkaTopic.getNumberOfRecordsToProcess(records);
			// Zero means "not yet". commitIndex stays null, so after the paused poll the same
			// records are read again.
			if (numberOfRecordsToProcess == 0) {
				final long timeToPause = kafkaTopic.timeToPauseOnEmptyProcessList(records);
				// Polling the paused partition instead of sleeping also triggers heartbeats to the broker
				singleTopicPartitionConsumer.poll(timeToPause);
			} else {
				// numberOfRecordsToProcess should never be larger than size of records
				final List<ConsumerRecord<Void, byte[]>> recordsToProcess = records.subList(0, numberOfRecordsToProcess);
				final Stopwatch stopwatch = new Stopwatch();
				final List<T> dataItems = convertToMessageToken(recordsToProcess);
				final Future<Integer> future = handleMessages.submit(new KafkaTask(recordsToProcess, dataItems, listenerName));
				commitIndex = getDoCommitValue(taskPollTimeout, future, dataItems, stopwatch);
				metricsCollector.recordLatency(stopwatch, kafkaTopic.getTopicName());
			}
		} catch (IllegalStateException e) {
			//occurs with pause.  Not a concurrency class, so these happen.  The queue will re-add these
			//records to the queue when we reconnect
			isReconnected = true;
			log.warn("Appears that the Kafka partition has been re-assigned before pause for: " + listenerName, e);
			reconnectConsumers();
		} finally {
			try {
				// Other exceptions still run this block, then propagate to run(), which
				// reconnects.
				if (!isReconnected) {
					consumer.resume(partitionSet);
					if (commitIndex == null) {
						//nothing was processed, so read the records again
						singleTopicPartitionConsumer.seek(initialOffset);
					} else {
						if (shouldCommit) {
							// The committed offset is the next one to read. When shouldCommit is
							// false, nothing is committed but the seek still applies.
							singleTopicPartitionConsumer.commitOffset(initialOffset + commitIndex);
						}
						// If every record succeeded, the position already sits past the last one.
						if (commitIndex < records.size()) {
							//not all records were processed
							singleTopicPartitionConsumer.seek(initialOffset + commitIndex);
						}
					}
				}
			} catch (Exception e) {
				log.warn("Exception when Kafka consumer resuming or committing offset for: " + listenerName, e);
				// Any failure while resuming, seeking or committing discards the consumer.
				reconnectConsumers();
			}
		}
	}

	/**
	 * Transforms the Kafka Consumer Records to message tokens using the topic's message handler
	 *
	 * @param recordsToProcess The records to get the data tokens from
	 * @return The List of data tokens, with null for records that could not be parsed
	 */
	private List<T> convertToMessageToken(List<ConsumerRecord<Void, byte[]>> recordsToProcess) {
		// Unparseable records become null rather than being dropped, so positions still match
		// records and commitIndex counts records.
		return recordsToProcess.stream()
			.map(ConsumerRecord::value)
			.map(recordValue -> {
				try {
					return kafkaTopic.getMessageHandler().fromKafkaMessageValue(recordValue);
				} catch (Exception e) {
					log.error(String.format("The listener for Kafka Consumer [%s] has failed to parse message: [%s]%nError: %s",
							listenerName, recordValue, e.getMessage()), e);
					return null;
				}
			})
			.collect(Collectors.toList());
	}

	/**
	 * Waits for the processing task to complete, polling meanwhile to send heartbeats, and potentially flags this
	 * consumer to be closed
	 *
	 * @param taskPollTimeout heart beat poll frequency
	 * @param future the processing task
	 * @param dataItems The records being processed
	 * @param stopwatch Stopwatch to measure the runtime
	 * @return The index or count of how many KafkaConsumerRecords records to commit the offset to
	 */
	private Integer getDoCommitValue(long taskPollTimeout, Future<Integer> future, List<T> dataItems, Stopwatch stopwatch) {
		// A timeout polls the paused partition to heartbeat. Cancellation or failure yields 0, so
		// nothing advances and the batch is reread. If the listener closes mid-wait, this returns
		// null while the task may still be running.
		Integer commitIndex = null;
		do {
			try {
				commitIndex = future.get(taskPollTimeout, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				log.debug("About to send heartbeat to kafka broker - waiting for utility thread to complete task...");
				singleTopicPartitionConsumer.poll(0);
			} catch (CancellationException e) {
				log.error(kafkaTopic.toString() + "' has been canceled for " + dataItems + " with the error: " + e.getMessage(), e);
				commitIndex = 0;
			} catch (ExecutionException | InterruptedException e) {
				log.error(kafkaTopic.toString() + "' has failed to execute " + dataItems + " with the error: " + e.getMessage(), e);
				commitIndex = 0;
				if (e instanceof  InterruptedException) {
					isClosed.set(true);
				}
			}
			// Recorded on each wait slice, so a long task warns repeatedly once it passes
			// highWaterMarkTimeSec.
			recordCurrentItemProcessingTime(stopwatch, kafkaTopic.getTopicName());
		} while (commitIndex == null && !isClosed.get());
		return commitIndex;
	}

	@VisibleForTesting
	class KafkaTask implements Callable<Integer> {
		List<ConsumerRecord<Void, byte[]>> records;
		List<T> dataItems;
		String listenerName;

		/**
		 * This is the task that will be executed by a thread in the executor service
		 * @param records records from Kafka
		 * @param dataItems the messages converted from the records
		 * @param listenerName name of the listener, used for logging
		 */
		KafkaTask(List<ConsumerRecord<Void, byte[]>> records, List<T> dataItems, String listenerName) {
			this.records = records;
			this.dataItems = dataItems;
			this.listenerName = listenerName;
		}

		@Override
		public Integer call() {
			int commitIndex = 0;
			if (log.isDebugEnabled()) {
				// Safe only because a task is never built for an empty list.
				log.debug(listenerName + " received " + records.size()
					+ " items from the partitions [" + records.stream().map(ConsumerRecord::partition).distinct().collect(Collectors.toList())
					+ "] with the last offset = " + records.get(records.size() - 1).offset());
			}

			try {
				commitIndex = kafkaTopic.processMessages(dataItems);
				if (commitIndex < records.size()) {
					log.warn(kafkaTopic.toString() + "' only commited to index "
						+ commitIndex + " (exclusive) when processing " + dataItems);
				} else if (log.isDebugEnabled()) {
					log.debug(kafkaTopic.toString() + "' processed " + dataItems);
				}
			} catch (KafkaSuppressedException suppressedException) {
				// Not logged here, but otherwise handled like any other failure.
				commitIndex = onKafkaTaskFailure(dataItems);
			} catch (Exception error) {
				log.error(kafkaTopic.toString() + "' has failed to process "
					+ dataItems + " with the error: " + error.getMessage(), error);
				commitIndex = onKafkaTaskFailure(dataItems);
			}

			// Only progress resets the count. A failure below the limit returns 0 and leaves it.
			if (commitIndex > 0) {
				consecutiveFailureCount = 0;
			}

			return commitIndex;
		}
	}

	/**
	 * Handles a failure to process Kafka messages
	 *
	 * @param dataItems The records that failed to be processed
	 * @return The number of failed records that were dead lettered
	 */
	private int onKafkaTaskFailure(List<T> dataItems) {
		// With limits 10 and 1, failures 1 to 9 return 0 and the batch is retried. The 10th
		// dead-letters the first item and returns 1, which also resets the count at the end of
		// call().
		consecutiveFailureCount++;
		if (consecutiveFailureCount >= kafkaTopic.getMaxConsecutiveFailuresAllowed()) {
			// min covers batches smaller than the dead-letter limit.
			int deadLetterCount = Math.min(kafkaTopic.getMaxDataItemsToDeadletterOnError(), dataItems.size());
			kafkaTopic.onDeadLetteringDataItems(dataItems.stream().limit(deadLetterCount).collect(Collectors.toList()));
			return deadLetterCount;
		}
		return 0;
	}

	/**
	 * Backlog is end offset minus position, for example 150 - 120 = 30.
	 */
	private boolean recordNumQueued(SingleTopicPartitionConsumer singleTopicPartitionConsumer, ImmutableSet<TopicPartition> partitionSet, String topicName) {
		long currentOffset = this.consumer.position(partitionSet.iterator().next());
		long lastMessageOffset = this.consumer.endOffsets(partitionSet).get(singleTopicPartitionConsumer.getTopicPartition());
		long numMessagesQueued = lastMessageOffset - currentOffset;

		metricsCollector.recordNumberInQueueMetric(numMessagesQueued, topicName);

		// The supplier is read on each call, so the threshold can change at runtime.
		if (numMessagesQueued > highWaterMarkQueueSize.get()) {
			log.warn("Potentially backed up kafka queue. The Number of messages in the queue is:  " + numMessagesQueued + " for Topic " + topicName);
			return true;
		}

		return false;
	}

	private boolean recordCurrentItemProcessingTime(Stopwatch stopwatch, String topicName) {
		double currentProcessingTime = metricsCollector.recordCurrentTimeSpentProcessing(stopwatch, topicName);
		if (currentProcessingTime > highWaterMarkTimeSec.get()) {
			log.warn("Potentially long message processed. Current time spent processing this record is " + currentProcessingTime + " seconds for Topic: " + topicName);
			return true;
		}

		return false;
	}

	@VisibleForTesting
	void cancel() {
		// Takes effect at the next check. A poll or wait slice already in progress finishes first.
		isClosed.set(true);
	}

	@VisibleForTesting
	public boolean isRunning() {
		return isRunning.get();
	}

}
