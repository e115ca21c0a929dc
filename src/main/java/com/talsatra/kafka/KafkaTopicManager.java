package com.talsatra.kafka;

import com.appiancorp.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import komodo.shaded.com.google.common.base.Throwables;
import komodo.shaded.com.google.common.util.concurrent.Uninterruptibles;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.errors.RetriableException;
import org.apache.log4j.Logger;

/**
 * Kafka Manager for components of Talsatra.  This should only ever be instantiated once per JVM
 */
public class KafkaTopicManager {

    /**
     * 5,000,000 ms is about 83 minutes, or 20,000 attempts at 250 ms each.
     */
    private static final long MAX_TOPIC_WAIT_TIME_MILLIS = 5_000_000;
    /**
     * All three maps are keyed by topic name. Registering a name again replaces the stored handler
     * and producer.
     */
    private final Map<String, KafkaMessageHandler<?>> messageHandlerMap = new ConcurrentHashMap<>();
    private final Map<String, Producer<Void, ?>> producerMap = new ConcurrentHashMap<>();
    private final Map<String, List<KafkaConsumerSupport<?>>> consumerSupportMap = new ConcurrentHashMap<>();
    private final TopicManagerSelector topicManagerSelector;

    private static final Logger LOG = Logger.getLogger(KafkaTopicManager.class);

    private final KafkaProducerFactory producerFactory;

    public KafkaTopicManager(TopicManagerSelector topicManagerSelector,
                             KafkaProducerFactory producerFactory,
                             List<RegisteredKafkaTopic<?>> topicsToRegister) {
        this.topicManagerSelector = topicManagerSelector;
        this.producerFactory = producerFactory;
        // Each registration blocks, and the first failure aborts construction, leaving later
        // topics unregistered.
        topicsToRegister.forEach(this::registerTopic);
    }

    /**
     * Register a new topic at runtime<p>
     * Blocks until the topic is available, then stores its message handler and creates its producer.
     * <p>
     * Note: This method throws NullPointerException when the topic, its name or its message handler is null,
     *       and TalsatraRuntimeException when the topic cannot be made available.
     * @param topic - topic to register
     * @param <T> - message type of topic
     */
    @VisibleForTesting
    <T> void registerTopic(RegisteredKafkaTopic<T> topic) {
        Objects.requireNonNull(topic, "Cannot register a null topic");
        Objects.requireNonNull(topic.getTopicName(), "Cannot register a topic with null name");
        Objects.requireNonNull(topic.getMessageHandler(), "Cannot register a topic with null message handler");
        // Availability is checked before storing anything, so a topic that never becomes available
        // gets no handler and no producer.
        ensureAvailable(topic.getTopicName());
        messageHandlerMap.put(topic.getTopicName(), topic.getMessageHandler());
        producerMap.put(topic.getTopicName(), producerFactory.createProducer(topic, topicManagerSelector.selectTopology(topic.getTopicName())));
    }

    private void ensureAvailable(String topicName) {
        long totalWait = 0L;
        while(totalWait < MAX_TOPIC_WAIT_TIME_MILLIS) {
            try {
                topicManagerSelector.selectTopicManager(topicName).ensureAvailable(topicName, 1);
                // Leaving by break keeps totalWait below the limit, so the timeout check after the
                // loop does not fire.
                break;
            } catch (RetriableException retriableException) {
                LOG.debug(String.format("Retrying to ensure topic %s is available.", topicName), retriableException);
            } catch (Exception e) {
                // A retriable exception anywhere in the causal chain counts, e.g. one wrapped in
                // an ExecutionException.
                if (Throwables.getCausalChain(e).stream().anyMatch(chainEx -> chainEx instanceof RetriableException)) {
                    LOG.debug(String.format("Retrying to ensure topic %s is available.", topicName), e);
                } else {
                    LOG.error(String.format("Non retryable error creating topic %s", topicName), e);
                    // Non-retriable failures abort at once, without sleeping.
                    throw new TalsatraRuntimeException(ErrorCode.GENERIC_ERROR, new Object[]{e});
                }
            }
            LOG.info(String.format("Waiting for Kafka to make topic %s available ...", topicName));
            // Interrupts cannot cut this sleep short; Guava restores the interrupt flag once the
            // sleep ends.
            Uninterruptibles.sleepUninterruptibly(250, TimeUnit.MILLISECONDS);
            totalWait += 250;
            // 5,000 / 250 = 20 sleeps, so a warning appears every 5 s while info is logged every
            // 250 ms.
            if (totalWait % 5000 == 0) {
                LOG.warn(String.format("Waited over %ds for topic %s to be available.", TimeUnit.MILLISECONDS.toSeconds(totalWait), topicName));
            }
        }
        // Reached only when the loop ran out of time.
        if (totalWait >= MAX_TOPIC_WAIT_TIME_MILLIS) {
            LOG.error(String.format("Timed out waiting for %s topic to be available", topicName));
            throw new TalsatraRuntimeException(ErrorCode.GENERIC_ERROR, new Object[0]);
        }
    }

    /**
     * This extends NullPointerException, so callers that catch NPE also catch these.
     */
    public static class KafkaMissingRequirement extends NullPointerException {
        public KafkaMissingRequirement(final String message) {
            super(message);
        }
    }

    public static final class KafkaMissingMessageHandler extends KafkaMissingRequirement {
        public KafkaMissingMessageHandler(final String message) {
            super(message);
        }
    }

    public static final class KafkaMissingMessageProducer extends KafkaMissingRequirement {
        public KafkaMissingMessageProducer(final String message) {
            super(message);
        }
    }

    /**
     * Synchronously send a message and wait for its record metadata
     * @param message -- message/ payload in question
     * @param topic -- the topic to place the message under
     * @param <T> -- raw type of the message
     * @throws KafkaMissingRequirement - In the case there is no message handler for the topic in question, this should result in an error.
     */
    @SuppressWarnings("unchecked")
    public <T> void sendMessage(T message, String topic) throws Exception {
        // The cast is unchecked; the message type is checked against the handler below instead.
        Producer<Void, T> producer = (Producer<Void, T>) producerMap.get(topic);
        KafkaMessageHandler<?> kafkaMessageHandler = messageHandlerMap.get(topic);
        if (kafkaMessageHandler == null) {
            throw new KafkaMissingMessageHandler("KafkaMessageHandler not defined for topic [" + topic + "]");
        }
        // A null message fails isInstance and is rejected here.
        if (!kafkaMessageHandler.getSupportedMessageType().isInstance(message)) {
            throw new IllegalArgumentException("Attempted to send a message with message type that doesn't match the registered topic");
        }
        // The handler is checked first, so a topic lacking both a handler and a producer reports
        // the missing handler.
        if (producer == null) {
            throw new KafkaMissingMessageProducer("Kafka Producer not defined for topic [" + topic + "]");
        }
        // This blocks the caller with no timeout. A send failure surfaces from get as an
        // ExecutionException.
        Future<RecordMetadata> metadataFuture = producer.send(new ProducerRecord<>(topic, message));
        // send the buffered record right away instead of waiting for the producer to linger
        producer.flush();
        // wait for the record to be acknowledged
        RecordMetadata metadata = metadataFuture.get();
        LOG.debug(String.format("Kafka Record sent for %s to partition %s in topic %s with offset %d", message, metadata.partition(), topic, metadata.offset()));
    }

    /**
     * Broadcast consumer -- receives all incoming messages (no work sharing)
     * @param topicName -- topic name for this broadcast consumer
     * @param metricsName -- the name used as the unique attribute of this consumer's metrics
     * @param numPollMessages -- How many kafka records to retrieve at a time in this consumer.
     * @param highWaterMarkQueueSize A supplier of the maximum queue size tolerated before additional messages are paused prior to polling.
     * @param highWaterMarkTimeSec A supplier of the oldest tolerable message age prior to pausing and polling Kafka absent of further intervention.
     * @param metricsCollector Used to collect metrics regarding Kafka utilization.
     * @param consumerProcessor -- the raw processing logic for this consumer
     * @param <T> -- the raw type of the messages in this consumer
     */
    public <T> void registerBroadcastConsumer(String topicName,
                                              String metricsName,
                                              int numPollMessages,
                                              Supplier<Long> highWaterMarkQueueSize,
                                              Supplier<Double> highWaterMarkTimeSec,
                                              KafkaMetricsCollector metricsCollector,
                                              KafkaConsumerProcessor<T> consumerProcessor) {
        KafkaConsumerListener<T> kafkaConsumerListener = new KafkaConsumerListener<>(metricsName, highWaterMarkQueueSize, highWaterMarkTimeSec, metricsCollector, false);
        // Validating before building the support means a type mismatch creates no consumer.
        KafkaMessageHandler<T> kafkaMessageHandler = getAndValidateMessageHandler(topicName, consumerProcessor);
        BroadcastConsumerSupport<T> consumerSupport = new BroadcastConsumerSupport<>(
            topicName,
            topicManagerSelector.selectTopology(topicName),
            numPollMessages,
            topicManagerSelector.selectTopicManager(topicName),
            kafkaMessageHandler,
            consumerProcessor,
            kafkaConsumerListener);
        // Start runs before the support is recorded, so a support whose start throws is never
        // added to the map.
        consumerSupport.start();
        addNewSupport(topicName, consumerSupport);
    }

    /**
     * Topic Queue consumer -- The presence of multiple consumers in the same consumer queue group will result in
     * each queue "consumer" claiming a specific topic partition.
     * @param topicName -- topic name for this QueueWorkConsumer
     * @param metricsName -- the name used as the unique attribute of this consumer's metrics
     * @param numPollMessages -- How many kafka records to retrieve at a time in this consumer.
     * @param highWaterMarkQueueSize A supplier of the maximum queue size tolerated before additional messages are paused prior to polling.
     * @param highWaterMarkTimeSec A supplier of the oldest tolerable message age prior to pausing and polling Kafka absent of further intervention.
     * @param metricsCollector Used to collect metrics regarding Kafka utilization.
     * @param consumerProcessor -- the raw processing logic for this consumer
     * @param consumerGroup -- Kafka concept, consumer group in which this consumer should exist
     * @param <T> -- the raw type of the messages in this consumer
     */
    public <T> void registerQueueConsumer(String topicName,
                                          String metricsName,
                                          int numPollMessages,
                                          Supplier<Long> highWaterMarkQueueSize,
                                          Supplier<Double> highWaterMarkTimeSec,
                                          KafkaMetricsCollector metricsCollector,
                                          KafkaConsumerProcessor<T> consumerProcessor,
                                          String consumerGroup) {
        KafkaConsumerListener<T> kafkaConsumerListener = new KafkaConsumerListener<>(metricsName, highWaterMarkQueueSize, highWaterMarkTimeSec, metricsCollector);
        KafkaMessageHandler<T> kafkaMessageHandler = getAndValidateMessageHandler(topicName, consumerProcessor);
        QueueConsumerSupport<T> consumerSupport = new QueueConsumerSupport<>(
            topicName,
            topicManagerSelector.selectTopology(topicName),
            numPollMessages,
            topicManagerSelector.selectTopicManager(topicName),
            kafkaMessageHandler,
            consumerProcessor,
            kafkaConsumerListener,
            consumerGroup);
        consumerSupport.start();
        addNewSupport(topicName, consumerSupport);
    }

    public TopicManagerSelector getTopicManagerSelector() {
        return topicManagerSelector;
    }

    // utility for registering consumers, validate topic before any heavy lifting of lambdas
    private <T> KafkaMessageHandler<T> getAndValidateMessageHandler(String topicName, KafkaConsumerProcessor<T> kafkaConsumerProcessor) {
        // An unregistered topic gives a null handler, and the check below then throws
        // NullPointerException. Types must be equal; a subclass is rejected.
        @SuppressWarnings("unchecked")
        KafkaMessageHandler<T> kafkaMessageHandler = (KafkaMessageHandler<T>)messageHandlerMap.get(topicName);
        // a seemingly more advanced Objects.requireNonNull
        if (!kafkaMessageHandler.getSupportedMessageType().equals(kafkaConsumerProcessor.getSupportedMessageType())) {
            throw new IllegalArgumentException("Attempted to register consumer with message type that doesn't match the registered topic");
        }
        return kafkaMessageHandler;
    }

    private <T> void addNewSupport(String topicName, KafkaConsumerSupport<T> consumerSupport) {
        // compute is atomic per key, so concurrent registrations for one topic do not lose
        // entries. The list is only modified inside compute.
        consumerSupportMap.compute(topicName, (key, list) -> {
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(consumerSupport);
            return list;
        });
    }

}
