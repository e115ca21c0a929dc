package com.talsatra.kafka;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.config.TopicConfig;

/**
 * Default topic configuration to use when a topic has not been configured as a {@link TopicConfiguration}.
 * Sets retention.ms to 7 days.
 */
public class DefaultTopicConfiguration implements TopicConfiguration {
	@Override
	public Map<String, String> getTopicConfigurationMap() {
		// 7 days = 604800000 ms, passed as a string because topic configs are string-valued.
		return ImmutableMap.of(TopicConfig.RETENTION_MS_CONFIG, String.valueOf(TimeUnit.DAYS.toMillis(7)));
	}

	@Override
	public String getTopicName() {
		// The fixed name "default", because this configuration covers any topic without its own.
		return "default";
	}
}
