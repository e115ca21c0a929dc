package com.talsatra.kafka;

import com.talsatra.komodo.topology.KafkaTopology;
import com.talsatra.komodo.util.kafka.TopicManager;

/**
 * This implementation of TopicManagerSelector will always return a single TopicManager. This should only be used when
 * Kafka Topics which might want different TopicManager's is a non-issue.
 */
public class DefaultTopicManagerSelector implements TopicManagerSelector {

	private final TopicManager topicManager;
	private final KafkaTopology kafkaTopology;

	public DefaultTopicManagerSelector(TopicManager topicManager, KafkaTopology kafkaTopology) {
		this.topicManager = topicManager;
		this.kafkaTopology = kafkaTopology;
	}

	@Override
	public TopicManager selectTopicManager(String topicName) {
		// The topic name is ignored, so every topic shares this one manager.
		return topicManager;
	}

	@Override
	public KafkaTopology selectTopology(String topicName) {
		// Likewise, every topic gets the same topology whatever its name.
		return kafkaTopology;
	}
}
