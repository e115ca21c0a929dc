package com.talsatra.kafka;

import com.talsatra.komodo.topology.TalsatraTopology;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.TopicConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The library's jobs, joined by KafkaInAeSpringConfig as an application does, against one
 * in-process broker; each test has a topic of its own.
 */
@EmbeddedKafka(kraft = true)
class KafkaInAeSpringConfigTest {
	private static String bootstrapServers;
	private static AnnotationConfigApplicationContext context;
	private static Admin admin;

	static final KafkaMessageHandler<String> UTF8 = new KafkaMessageHandler<>() {
		@Override
		public byte[] toKafkaMessageValue(String data) {
			return data.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public String fromKafkaMessageValue(byte[] data) {
			return new String(data, StandardCharsets.UTF_8);
		}

		@Override
		public Class<?> getSupportedMessageType() {
			return String.class;
		}
	};

	static RegisteredKafkaTopic<String> topic(String name) {
		return new RegisteredKafkaTopic<>() {
			@Override
			public String getTopicName() {
				return name;
			}

			@Override
			public KafkaMessageHandler<String> getMessageHandler() {
				return UTF8;
			}
		};
	}

	/** The application's part: where the brokers are, and its topics. */
	@Configuration
	static class CallerConfig {
		@Bean
		KafkaTopologyProvider kafkaTopologyProvider() {
			return () -> new TalsatraTopology(List.of(bootstrapServers));
		}

		@Bean
		RegisteredKafkaTopic<String> startupTopic() {
			return topic("startup");
		}
	}

	@BeforeAll
	static void startContext(EmbeddedKafkaBroker broker) {
		bootstrapServers = broker.getBrokersAsString();
		admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers));
		context = new AnnotationConfigApplicationContext(KafkaInAeSpringConfig.class, CallerConfig.class);
	}

	@AfterAll
	static void closeContext() {
		context.close();
		admin.close();
	}

	@Test
	void startupCreatesRegisteredTopicsWithTheirConfiguration() throws Exception {
		ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, "startup");
		String retention = admin.describeConfigs(List.of(resource)).all().get().get(resource)
			.get(TopicConfig.RETENTION_MS_CONFIG).value();
		assertEquals("604800000", retention);
	}
}
