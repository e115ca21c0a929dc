// Stand-in for the unavailable internal library: only the members this project calls.
package com.talsatra.komodo.util.kafka;

import com.talsatra.komodo.topology.KafkaTopology;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;

/**
 * Creates topics with their configured settings through a Kafka Admin client.
 */
public class TopicManager {
	private static final String PARTITIONS = "partitions";
	private static final String REPLICATION_FACTOR = "replication-factor";

	private final KafkaTopology kafkaTopology;
	private final KafkaTopicConfiguration kafkaTopicConfiguration;

	public TopicManager(KafkaTopology kafkaTopology, KafkaTopicConfiguration kafkaTopicConfiguration) {
		this.kafkaTopology = kafkaTopology;
		this.kafkaTopicConfiguration = kafkaTopicConfiguration;
	}

	/**
	 * Creates the topic when it does not exist and returns once it is described. While it is not
	 * there yet, the Admin client's retriable exceptions are thrown, wrapped in an ExecutionException.
	 *
	 * @param partitions the partition count when the topic's settings give none
	 */
	public void ensureAvailable(String topicName, int partitions) throws ExecutionException, InterruptedException {
		Map<String, String> settings = kafkaTopicConfiguration.getTopicConfiguration(topicName);
		String configuredPartitions = settings.remove(PARTITIONS);
		String replicationFactor = settings.remove(REPLICATION_FACTOR);
		NewTopic newTopic = new NewTopic(topicName,
			configuredPartitions == null ? partitions : Integer.parseInt(configuredPartitions),
			replicationFactor == null ? 1 : Short.parseShort(replicationFactor)).configs(settings);

		Properties adminProperties = new Properties();
		adminProperties.setProperty(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, KafkaUtils.getBootstrapServersWithDefaultRetry(kafkaTopology));
		try (Admin admin = Admin.create(adminProperties)) {
			try {
				admin.createTopics(List.of(newTopic)).all().get();
			} catch (ExecutionException e) {
				if (!(e.getCause() instanceof TopicExistsException)) {
					throw e;
				}
			}
			admin.describeTopics(List.of(topicName)).allTopicNames().get();
		}
	}
}
