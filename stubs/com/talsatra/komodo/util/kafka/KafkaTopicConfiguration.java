// Stand-in for the unavailable internal library: only the members this project calls.
package com.talsatra.komodo.util.kafka;

import com.typesafe.config.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of each topic, read from kafka.topic.&lt;topic name&gt; of a Config.
 */
public class KafkaTopicConfiguration {
	private static final String DEFAULT_TOPIC = "default";

	private final Config topics;

	public KafkaTopicConfiguration(Config config) {
		this.topics = config.getConfig("kafka.topic");
	}

	/**
	 * A Config made by ConfigFactory.parseMap reads map keys as paths, so topic names and
	 * settings such as retention.ms are nested at their dots; they are read back as paths too.
	 *
	 * @return the topic's own settings, else those of the "default" entry, else none
	 */
	public Map<String, String> getTopicConfiguration(String topicName) {
		String path = topics.hasPath(topicName) ? topicName : DEFAULT_TOPIC;
		Map<String, String> settings = new HashMap<>();
		if (topics.hasPath(path)) {
			topics.getConfig(path).entrySet().forEach(setting -> settings.put(setting.getKey(), String.valueOf(setting.getValue().unwrapped())));
		}
		return settings;
	}
}
