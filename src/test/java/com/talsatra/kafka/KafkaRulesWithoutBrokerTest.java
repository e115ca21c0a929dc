/*
 * Checks library rules that need no running broker: the consumer properties KafkaConsumerSupport
 * derives from a poll interval, how KafkaInAeSpringConfig.buildKafkaConfiguration merges topic
 * configurations, and how KafkaTopicManager.registerTopic validates a topic and retries creating
 * it. The topicManager helper wires a KafkaTopicManager to a MockProducer and to a TopicManager
 * supplied by the test, whose overridden ensureAvailable scripts failures.
 */
package com.talsatra.kafka;

import com.appiancorp.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.talsatra.komodo.topology.KafkaTopology;
import com.talsatra.komodo.topology.TalsatraTopology;
import com.talsatra.komodo.util.kafka.TopicManager;
import com.typesafe.config.Config;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.errors.TimeoutException;
import org.junit.jupiter.api.Test;

import static com.talsatra.kafka.KafkaInAeSpringConfigTest.UTF8;
import static com.talsatra.kafka.KafkaInAeSpringConfigTest.topic;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The rules that need no broker: consumer defaults, the merged topic configuration, and topic
 * registration.
 */
class KafkaRulesWithoutBrokerTest {
	private static final KafkaTopology TOPOLOGY = new TalsatraTopology(List.of("broker:9092"));

	@Test
	void defaultConsumerPropertiesClampThePollIntervalAndKeepTheRequestTimeoutAboveIt() {
		// The requested 5_000 is raised to 10000, with the request timeout 10000 above it at
		// 20000. In the second call, 300_000 is lowered to 280000, with the timeout at 290000.
		Properties low = KafkaConsumerSupport.defaultConsumerProperties("orders", TOPOLOGY, "group", 5_000, 10);
		assertEquals("10000", low.getProperty(MAX_POLL_INTERVAL_MS_CONFIG));
		assertEquals("20000", low.getProperty(REQUEST_TIMEOUT_MS_CONFIG));
		Properties high = KafkaConsumerSupport.defaultConsumerProperties("orders", TOPOLOGY, "group", 300_000, 10);
		assertEquals("280000", high.getProperty(MAX_POLL_INTERVAL_MS_CONFIG));
		assertEquals("290000", high.getProperty(REQUEST_TIMEOUT_MS_CONFIG));
	}

	static TopicConfiguration configuration(String topicName, Map<String, String> settings) {
		return new TopicConfiguration() {
			@Override
			public Map<String, String> getTopicConfigurationMap() {
				return settings;
			}

			@Override
			public String getTopicName() {
				return topicName;
			}
		};
	}

	@Test
	void buildKafkaConfigurationMergesTopicConfigurationsAndRefusesDuplicates() {
		// DefaultTopicConfiguration supplies the default entry, and the orders entry sits beside
		// it under kafka.topic.<name>.
		Config config = KafkaInAeSpringConfig.buildKafkaConfiguration(List.of(new DefaultTopicConfiguration(),
			configuration("orders", Map.of("partitions", "3"))));
		assertEquals("604800000", config.getString("kafka.topic.default.retention.ms"));
		assertEquals("3", config.getString("kafka.topic.orders.partitions"));

		// Two configurations for the same topic name are refused, even when one of them is empty.
		assertThrows(IllegalStateException.class, () -> KafkaInAeSpringConfig.buildKafkaConfiguration(
			List.of(configuration("orders", Map.of()), configuration("orders", Map.of("partitions", "3")))));
	}

	static KafkaTopicManager topicManager(TopicManager topicManager) {
		// MockProducer keeps sends in memory, so producing needs no broker.
		KafkaProducerFactory producerFactory = new KafkaProducerFactory() {
			@Override
			public <T> Producer<Void, T> createProducer(RegisteredKafkaTopic<T> registeredKafkaTopic, KafkaTopology talsatraTopology) {
				return new MockProducer<>();
			}
		};
		return new KafkaTopicManager(new DefaultTopicManagerSelector(topicManager, TOPOLOGY), producerFactory, List.of());
	}

	@Test
	void registerTopicRefusesANullTopicNameOrHandler() {
		KafkaTopicManager kafkaTopicManager = topicManager(null);
		assertThrows(NullPointerException.class, () -> kafkaTopicManager.registerTopic(null));
		assertThrows(NullPointerException.class, () -> kafkaTopicManager.registerTopic(topic(null, UTF8)));
		assertThrows(NullPointerException.class, () -> kafkaTopicManager.registerTopic(topic("orders", null)));
	}

	@Test
	void registerTopicRetriesRetriableFailuresOnlyOfEnsureAvailable() {
		AtomicInteger attempts = new AtomicInteger();
		// A null configuration works here because the overridden ensureAvailable never reads it.
		// Attempt 1 throws a TimeoutException directly, attempt 2 wraps one in an
		// ExecutionException, and attempt 3 returns. Both forms therefore count as retriable, and
		// registration succeeds after three calls.
		KafkaTopicManager retrying = topicManager(new TopicManager(TOPOLOGY, null) {
			@Override
			public void ensureAvailable(String topicName, int partitions) throws ExecutionException {
				switch (attempts.incrementAndGet()) {
					case 1: throw new TimeoutException("not yet");
					case 2: throw new ExecutionException(new TimeoutException("not yet"));
					default:
				}
			}
		});
		retrying.registerTopic(topic("orders", UTF8));
		assertEquals(3, attempts.get());

		// A non-retriable IllegalStateException is tried once, taking attempts from 3 to 4, and
		// comes out as TalsatraRuntimeException.
		KafkaTopicManager failing = topicManager(new TopicManager(TOPOLOGY, null) {
			@Override
			public void ensureAvailable(String topicName, int partitions) {
				attempts.incrementAndGet();
				throw new IllegalStateException("broken");
			}
		});
		assertThrows(TalsatraRuntimeException.class, () -> failing.registerTopic(topic("orders", UTF8)));
		assertEquals(4, attempts.get());
	}
}
