/*
 * Runs the library as an application would. main picks or starts a broker, builds a Spring context
 * from KafkaInAeSpringConfig and ExampleConfig, and registers a broadcast consumer and a queue
 * consumer on one topic. It waits until both have polled, sends each command-line argument, and
 * waits until both consumers have printed every message. Each ExampleMetrics latch marks the first
 * poll of its consumer, and printer's shared latch counts processed messages. main's order of
 * awaits means no message is sent before the broadcast consumer is reading.
 */
package com.talsatra.kafka.example;

import com.appiancorp.common.monitoring.Stopwatch;
import com.talsatra.kafka.KafkaConsumerProcessor;
import com.talsatra.kafka.KafkaInAeSpringConfig;
import com.talsatra.kafka.KafkaMessageHandler;
import com.talsatra.kafka.KafkaMetricsCollector;
import com.talsatra.kafka.KafkaTopicManager;
import com.talsatra.kafka.KafkaTopologyProvider;
import com.talsatra.kafka.RegisteredKafkaTopic;
import com.talsatra.komodo.topology.TalsatraTopology;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * The application's part: starts the library in Spring, sends each argument on one topic, and
 * prints what a broadcast consumer and a queue consumer process.
 * <p>
 * Uses the broker of -Dkafka.bootstrap=host:port, or else starts one on loopback.
 * -Dexample.metrics=true prints the metrics too.
 */
public class KafkaExample {
	private static final String TOPIC = "example";
	/**
	 * Set in main before the context is built; the provider in ExampleConfig splits it on commas
	 * into broker entries.
	 */
	private static String bootstrapServers;

	@Configuration
	static class ExampleConfig {
		@Bean
		KafkaTopologyProvider kafkaTopologyProvider() {
			// Read each time the provider is called, so main must set bootstrapServers before
			// building the context.
			return () -> new TalsatraTopology(Arrays.asList(bootstrapServers.split(",")));
		}

		@Bean
		RegisteredKafkaTopic<String> exampleTopic() {
			return new RegisteredKafkaTopic<>() {
				@Override
				public String getTopicName() {
					return TOPIC;
				}

				@Override
				public KafkaMessageHandler<String> getMessageHandler() {
					// Plain UTF-8 both ways; decoding never throws, unlike the handler in the
					// tests.
					return new KafkaMessageHandler<>() {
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
				}
			};
		}
	}

	/** Counts down once the consumer has polled; prints the metrics when asked. */
	static class ExampleMetrics implements KafkaMetricsCollector {
		/**
		 * Counted down on each queue-size report; after the first, further countDown calls do
		 * nothing, so main's await returns once the consumer has polled.
		 */
		private final CountDownLatch polled = new CountDownLatch(1);
		/**
		 * True only when the system property example.metrics holds the text true.
		 */
		private final boolean print = Boolean.getBoolean("example.metrics");

		@Override
		public void incrementConsumerRecreation(String topicName) {
		}

		@Override
		public double recordLatency(Stopwatch stopwatch, String topicName) {
			// print passes the value through, so the latency is returned whether or not it is
			// printed.
			return print("latency", stopwatch.measureMillis() / 1000.0, topicName);
		}

		@Override
		public double recordCurrentTimeSpentProcessing(Stopwatch stopwatch, String topicName) {
			return stopwatch.measureMillis() / 1000.0;
		}

		@Override
		public void recordNumberInQueueMetric(long size, String topicName) {
			print("queue size", size, topicName);
			polled.countDown();
		}

		private double print(String metric, double value, String topicName) {
			if (print) {
				System.out.println(metric + " of " + topicName + ": " + value);
			}
			return value;
		}
	}

	/**
	 * Both consumers share one latch, counted down once per processed message, which is why main
	 * sets it to two per argument.
	 */
	static KafkaConsumerProcessor<String> printer(String consumer, CountDownLatch processed) {
		return new KafkaConsumerProcessor<>() {
			@Override
			public int processMessages(List<String> messages) {
				messages.forEach(message -> {
					System.out.println(consumer + " consumer processed: " + message);
					processed.countDown();
				});
				// Returning the full size marks the whole batch as processed.
				return messages.size();
			}

			@Override
			public void onDeadLetteringDataItems(List<String> dataItems) {
				System.out.println(consumer + " consumer dead-lettered: " + dataItems);
			}

			@Override
			public Class<String> getSupportedMessageType() {
				return String.class;
			}
		};
	}

	public static void main(String[] args) throws Exception {
		bootstrapServers = System.getProperty("kafka.bootstrap");
		if (bootstrapServers == null) {
			// One broker; afterPropertiesSet starts it, and its address is read only after that.
			EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1);
			broker.afterPropertiesSet();
			bootstrapServers = broker.getBrokersAsString();
		}
		System.out.println("Kafka broker: " + bootstrapServers);

		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(KafkaInAeSpringConfig.class, ExampleConfig.class);
		KafkaTopicManager topicManager = context.getBean(KafkaTopicManager.class);
		// With no arguments the count is zero, and the final await returns at once.
		CountDownLatch processed = new CountDownLatch(2 * args.length);
		ExampleMetrics broadcastMetrics = new ExampleMetrics();
		ExampleMetrics queueMetrics = new ExampleMetrics();
		topicManager.registerBroadcastConsumer(TOPIC, "example-broadcast", 10, () -> 100L, () -> 60.0,
			broadcastMetrics, printer("broadcast", processed));
		topicManager.registerQueueConsumer(TOPIC, "example-queue", 10, () -> 100L, () -> 60.0,
			queueMetrics, printer("queue", processed), "example-group");

		// The broadcast consumer reads from the latest offset, so nothing is sent before it polls.
		System.out.println("Waiting for both consumers to poll ...");
		broadcastMetrics.polled.await();
		queueMetrics.polled.await();
		for (String message : args) {
			topicManager.sendMessage(message, TOPIC);
			System.out.println("sent: " + message);
		}
		processed.await();
		System.out.println("Both consumers processed all " + args.length + " messages");
		// The consumers' threads keep the JVM alive, and the library has no call to stop them.
		System.exit(0);
	}
}
