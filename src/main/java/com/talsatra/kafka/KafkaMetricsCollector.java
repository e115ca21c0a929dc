package com.talsatra.kafka;

import com.appiancorp.common.monitoring.Stopwatch;

/**
 * A collector of all metrics relating to Kafka.
 */
public interface KafkaMetricsCollector {
    /**
     * Increment the number of Kafka consumer recreations.
     * @param topicName The topic the consumer has been recreated for.
     */
    void incrementConsumerRecreation(String topicName);

    /**
     * Record the current latency.
     * @param stopwatch The stopwatch started on the time the records were sent.
     * @param topicName The topic the records were sent to.
     * @return The latency, in seconds, since the stopwatch was started.
     */
    double recordLatency(Stopwatch stopwatch, String topicName);

    /**
     * Record the time currently spent processing a record, since the local receive time.
     * @param stopwatch The stopwatch started on the time the records were received locally.
     * @param topicName The topic the records were sent to.
     * @return The amount of time, in seconds, since the stopwatch was started.
     */
    double recordCurrentTimeSpentProcessing(Stopwatch stopwatch, String topicName);

    /**
     * Record the number of records in a queue.
     * @param size The number of records in the queue.
     * @param topicName The topic the records were sent to.
     */
    void recordNumberInQueueMetric(long size, String topicName);
}
