/*
 * Chooses, for each topic name, which TopicManager and Kafka topology to use.
 */
package com.talsatra.kafka;

import com.talsatra.komodo.topology.KafkaTopology;
import com.talsatra.komodo.util.kafka.TopicManager;

public interface TopicManagerSelector {

    TopicManager selectTopicManager(String topicName);

    KafkaTopology selectTopology(String topicName);

}
