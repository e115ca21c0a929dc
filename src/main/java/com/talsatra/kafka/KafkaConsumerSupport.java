package com.talsatra.kafka;

import com.talsatra.komodo.topology.KafkaTopology;
import com.talsatra.komodo.util.kafka.KafkaUtils;
import com.talsatra.komodo.util.kafka.SingleTopicPartitionConsumer;
import com.google.common.primitives.Ints;

import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.CLIENT_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.FETCH_MIN_BYTES_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_RECORDS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG;

/**
 * Interface to enable processing data off a Kafka topic
 * In the event that the same topic is registered multiple times, it is
 * up to the implementation of this interface to handle the topic properly
 * (e.g., only claim a single partition for consuming when using QueueConsumers)
 * @param <T> The raw data type for this consumer
 */
interface KafkaConsumerSupport<T> {
    /**
     * Amount of time a Kafka consumer will wait trying to retrieve a new message prior to polling returning zero messages.
     */
    static final int POLL_TIMEOUT_MS = 10_000;
    /**
     * 1024 * 1024 = 1,048,576 bytes, the most data one fetch returns for a single partition.
     */
    static final int MAX_PARTITION_FETCH_BYTES = 1024 * 1024;
    /**
     * Together with a fetch min bytes of "1", the broker answers as soon as any data exists, or
     * after 500 ms with none. That is well under POLL_TIMEOUT_MS.
     */
    static final int FETCH_MAX_WAIT_MS = 500;                                   // the amount of time Kafka will hold the connection prior to returning

    /**
     * @return the topic name for this consumer support
     */
    String getTopicName();

    /**
     * @return new KafkaConsumer using properties specifically configured for this data set.
     */
    Consumer<Void, byte[]> createKafkaConsumer();

    /**
     * @param consumer Kafka consumer to use to build the SingleTopicPartitionConsumer
     * @return SingleTopicPartitionConsumer with which .manualRecordFetch() may be called.
     */
    SingleTopicPartitionConsumer createSingleTopicPartitionConsumer(Consumer<Void, byte[]> consumer);

    /**
     * @return the maximum amount in milliseconds this consumer should block when polling for a message set.
     */
    int getPollTimeout();

    /**
     * Users of this interface need to know the minimum number of records they will receive prior to
     * processing those records in order to determine if polling too frequently.
     * @param records  list of data being responded to by a poll for records.
     * @return the number of records that are being processed in association with a poll response.
     */
    int getNumberOfRecordsToProcess(List<ConsumerRecord<Void, byte[]>> records);

    /**
     * @param records  set of records being processed in a single poll
     * @return the number of milliseconds to pause in the event that a poll response returned without enough records to process.
     */
    int timeToPauseOnEmptyProcessList(List<ConsumerRecord<Void, byte[]>> records);

    /**
     * @return The message handler used by the implementing typed consumer
     */
    KafkaMessageHandler<T> getMessageHandler();

    /**
     * Process incoming messages
     * @param dataItems the messages to be processed
     * @return the number records processed successfully (or -1 if the records cannot be associated with a count--in this case an error should throw)
     */
    int processMessages(List<T> dataItems);

    /**
     * @return The number of failures to allow before deadlettering a topic-partition
     */
    int getMaxConsecutiveFailuresAllowed();

    /**
     * Get max number of items to attempt to process before dumping to dead letter
     * @return number of records to process prior to sending off to dead letter queue
     */
    int getMaxDataItemsToDeadletterOnError();

    /**
     * Handle deadlettering items after attempting to process cannot be done
     *
     * @param dataItems items to send to dead letter
     */
    void onDeadLetteringDataItems(List<T> dataItems);

    /**
     * This is basically the default set of properties defining Kafka consumer behavior.
     * Consumers may add additional properties or override the properties referred to here.
     * This config is provided for all Kafka consumer implementors constructed in this class
     * @param topicName - the topic in question for this consumer
     * @param talsatraTopology - the topology used to get the bootstrap server information
     * @param consumerGroupId - the consumerGroupId in Kafka terms
     * @param maxPollInterval - the maximum poll interval defines the maximum amount of time we allow for the gap
     *                       between two subsequent .poll() calls of a consumer. This implicitly biases
     *                       the use of this consumer toward performing;
     *                          a) a large number of short operations
     *                          b) a heavy-weight of small number of longer duration operations
     *                          c) if one message takes too long to process, it could cause the consumer to be assumed dead!
     * @param numPollMessages - How many kafka records to retrieve at a time in this consumer.
     * @return A populated set of Properties detailing the behavior of this consumer
     */
    static Properties defaultConsumerProperties(final String topicName, final KafkaTopology talsatraTopology, final String consumerGroupId, int maxPollInterval, int numPollMessages) {
        // keep the poll interval between 10s and 280s
        maxPollInterval = Ints.constrainToRange(maxPollInterval, 10000, 280000);
        // the request timeout is kept 10s above the poll interval
        int requestTimeout = maxPollInterval + 10_000;

        // Worked numbers: an input of 5,000 is raised to 10,000, giving a request timeout of
        // 20,000. An input of 300,000 is lowered to 280,000, giving 290,000.
        final Properties consumerProperties = new Properties();
        consumerProperties.setProperty(BOOTSTRAP_SERVERS_CONFIG, KafkaUtils.getBootstrapServersWithDefaultRetry(talsatraTopology));
        consumerProperties.setProperty(GROUP_ID_CONFIG, consumerGroupId);
        consumerProperties.setProperty(ENABLE_AUTO_COMMIT_CONFIG, String.valueOf(false));           // offsets are committed manually
        // This has no effect while auto-commit is disabled on the line above.
        consumerProperties.setProperty(AUTO_COMMIT_INTERVAL_MS_CONFIG, String.valueOf(100_000));
        consumerProperties.setProperty(MAX_POLL_INTERVAL_MS_CONFIG, String.valueOf(maxPollInterval));
        // After the clamp this is always between 20,000 and 290,000 ms.
        consumerProperties.setProperty(REQUEST_TIMEOUT_MS_CONFIG, String.valueOf(requestTimeout));
        // The session timeout equals the poll interval, 10,000 to 280,000 ms. The broker rejects a
        // group member whose session timeout is outside its allowed range.
        consumerProperties.setProperty(SESSION_TIMEOUT_MS_CONFIG, String.valueOf(maxPollInterval));
        consumerProperties.setProperty(MAX_PARTITION_FETCH_BYTES_CONFIG, String.valueOf(MAX_PARTITION_FETCH_BYTES));
        // time in millis until client-broker will send batch of data even if it is not full
        consumerProperties.setProperty(FETCH_MAX_WAIT_MS_CONFIG, String.valueOf(FETCH_MAX_WAIT_MS));

        // numPollMessages is passed through unchecked, and Kafka rejects values below 1 when the
        // consumer is constructed.
        consumerProperties.setProperty(MAX_POLL_RECORDS_CONFIG, String.valueOf(numPollMessages));
        consumerProperties.setProperty(FETCH_MIN_BYTES_CONFIG, "1"); // this ensures we poll for messages.
        // resume from the earliest unprocessed offset
        consumerProperties.setProperty(AUTO_OFFSET_RESET_CONFIG, "earliest");
        // Added for consumer diagnosis
        consumerProperties.setProperty(CLIENT_ID_CONFIG, topicName + "-consumer");

        // Each call builds a new Properties, so callers can override entries without affecting
        // other consumers.
        return consumerProperties;
    }

    /**
     * Starts polling and processing records for this consumer support.
     */
    void start();
}
