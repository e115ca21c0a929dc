/*
 * Runs the library end to end against an embedded KRaft broker. startContext builds a Spring
 * context from KafkaInAeSpringConfig and CallerConfig, registers every name in TOPICS as a
 * RegisteredKafkaTopic bean with the UTF8 handler, and keeps the KafkaTopicManager and an Admin
 * client in static fields that all tests share. Each test sends through topicManager and registers
 * consumers whose Recorder logs batches, dead letters and metrics on consumer threads. The test
 * then polls with await until the expected state appears. Offsets committed by queue consumers are
 * read back through the Admin client by committed, which looks only at partition 0.
 */
package com.talsatra.kafka;

import com.appiancorp.common.monitoring.Stopwatch;
import com.talsatra.komodo.topology.TalsatraTopology;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import javax.management.ObjectName;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The library's jobs, joined by KafkaInAeSpringConfig as an application does, against one
 * in-process broker; each test has a topic of its own.
 */
@EmbeddedKafka(kraft = true)
class KafkaInAeSpringConfigTest {
	/**
	 * One name per test, so no test's records or group offsets mix with another's. startContext
	 * registers each name as a topic bean, so a name a test uses must be listed here; otherwise
	 * sendMessage meets an unregistered topic, as the check for "unregistered" shows.
	 */
	private static final List<String> TOPICS = List.of("startup", "send", "broadcast", "queue", "partial", "retry",
		"unparseable", "pause", "metrics", "reconnect");
	/**
	 * Set from the broker in startContext before the context refreshes; CallerConfig's provider
	 * reads it each time it is called.
	 */
	private static String bootstrapServers;
	private static AnnotationConfigApplicationContext context;
	private static KafkaTopicManager topicManager;
	/**
	 * Kept apart from the library's own clients; it checks topic configuration and committed group
	 * offsets, and closeContext closes it.
	 */
	private static Admin admin;

	/** UTF-8 text; the text "unparseable" can't be read back. */
	static final KafkaMessageHandler<String> UTF8 = new KafkaMessageHandler<>() {
		@Override
		public byte[] toKafkaMessageValue(String data) {
			return data.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public String fromKafkaMessageValue(byte[] data) {
			String text = new String(data, StandardCharsets.UTF_8);
			if (text.equals("unparseable")) {
				throw new IllegalArgumentException("cannot parse " + text);
			}
			return text;
		}

		@Override
		public Class<?> getSupportedMessageType() {
			return String.class;
		}
	};

	/**
	 * Builds a minimal topic registration; the client id set here lets the send test find the
	 * producer's JMX bean under caller-<name>.
	 */
	static RegisteredKafkaTopic<String> topic(String name, KafkaMessageHandler<String> handler) {
		return new RegisteredKafkaTopic<>() {
			@Override
			public String getTopicName() {
				return name;
			}

			@Override
			public KafkaMessageHandler<String> getMessageHandler() {
				return handler;
			}

			@Override
			public void addAdditionalProducerProperties(Properties producerProperties) {
				producerProperties.setProperty(ProducerConfig.CLIENT_ID_CONFIG, "caller-" + name);
			}
		};
	}

	/** The application's part: where the brokers are. Its topics are registered as beans too. */
	@Configuration
	static class CallerConfig {
		@Bean
		KafkaTopologyProvider kafkaTopologyProvider() {
			return () -> new TalsatraTopology(List.of(bootstrapServers));
		}
	}

	/** A processor that records what it is given, and the metrics collector of its consumer. */
	static class Recorder implements KafkaConsumerProcessor<String>, KafkaMetricsCollector {
		final List<List<String>> batches = new CopyOnWriteArrayList<>();
		final List<List<String>> deadLettered = new CopyOnWriteArrayList<>();
		final List<String> metrics = new CopyOnWriteArrayList<>();
		private final ToIntFunction<List<String>> processing;

		Recorder(ToIntFunction<List<String>> processing) {
			this.processing = processing;
		}

		Recorder() {
			this(List::size);
		}

		/**
		 * Flattens batches in arrival order, so a batch that was read again shows its messages
		 * twice here.
		 */
		List<String> processed() {
			return batches.stream().flatMap(List::stream).collect(Collectors.toList());
		}

		@Override
		public int processMessages(List<String> messages) {
			// Stores a copy, so later changes to the passed list do not alter what the test
			// asserts.
			batches.add(new ArrayList<>(messages));
			return processing.applyAsInt(messages);
		}

		@Override
		public void onDeadLetteringDataItems(List<String> dataItems) {
			deadLettered.add(new ArrayList<>(dataItems));
		}

		@Override
		public Class<String> getSupportedMessageType() {
			return String.class;
		}

		@Override
		public void incrementConsumerRecreation(String topicName) {
		}

		@Override
		public double recordLatency(Stopwatch stopwatch, String topicName) {
			// The metrics test looks for this entry; the broadcast test takes any entry as a sign
			// that the consumer has polled.
			metrics.add("latency " + topicName);
			return stopwatch.measureMillis() / 1000.0;
		}

		@Override
		public double recordCurrentTimeSpentProcessing(Stopwatch stopwatch, String topicName) {
			return stopwatch.measureMillis() / 1000.0;
		}

		@Override
		public void recordNumberInQueueMetric(long size, String topicName) {
			metrics.add("queue " + topicName + " " + size);
		}
	}

	@BeforeAll
	static void startContext(EmbeddedKafkaBroker broker) {
		// Set before refresh so that anything the context starts can reach the broker.
		bootstrapServers = broker.getBrokersAsString();
		admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers));
		context = new AnnotationConfigApplicationContext();
		context.register(KafkaInAeSpringConfig.class, CallerConfig.class);
		// Registered before refresh so KafkaInAeSpringConfig sees all ten topics; the startup test
		// relies on them being created with their configuration.
		TOPICS.forEach(name -> context.registerBean(name, RegisteredKafkaTopic.class, () -> topic(name, UTF8)));
		context.refresh();
		// All tests share this one manager and context, which is why each test needs a topic of
		// its own.
		topicManager = context.getBean(KafkaTopicManager.class);
	}

	@AfterAll
	static void closeContext() {
		context.close();
		admin.close();
	}

	/**
	 * Checks the condition every 50 ms and fails the test after 60 seconds; a condition that calls
	 * committed makes one Admin request per check.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(50);
		}
	}

	static void send(String topic, String... messages) throws Exception {
		for (String message : messages) {
			topicManager.sendMessage(message, topic);
		}
	}

	/**
	 * The consumer group is the topic name plus -group, the same group that the tests pass to
	 * committed. The Recorder serves as both the metrics collector and the processor.
	 */
	static Recorder queueConsumer(String topic, int numPollMessages, Recorder recorder) {
		topicManager.registerQueueConsumer(topic, topic, numPollMessages, () -> 100L, () -> 60.0, recorder, recorder, topic + "-group");
		return recorder;
	}

	/**
	 * Returns the next offset the group will read on partition 0, or null when the group has none.
	 * Checked exceptions become AssertionError so that await lambdas and processing functions can
	 * call it.
	 */
	static Long committed(String group, String topic) {
		try {
			OffsetAndMetadata offset = admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get()
				.get(new TopicPartition(topic, 0));
			return offset == null ? null : offset.offset();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void startupCreatesRegisteredTopicsWithTheirConfiguration() throws Exception {
		// The topic was created at context refresh, so its configuration already holds this
		// retention.ms; KafkaRulesWithoutBrokerTest reads the same value from
		// DefaultTopicConfiguration.
		ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, "startup");
		String retention = admin.describeConfigs(List.of(resource)).all().get().get(resource)
			.get(TopicConfig.RETENTION_MS_CONFIG).value();
		assertEquals("604800000", retention);
	}

	@Test
	void sendMessageSendsTheHandlersBytesWithTheTopicsProducerProperties() throws Exception {
		// The é makes the byte check depend on UTF-8 encoding rather than a single-byte charset.
		send("send", "héllo");
		// A plain consumer assigned to partition 0 and reading from earliest sees the record
		// without joining any group.
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(
				Map.of(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers, ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest"),
				new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			consumer.assign(List.of(new TopicPartition("send", 0)));
			List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
			await(() -> {
				consumer.poll(Duration.ofMillis(100)).forEach(records::add);
				return !records.isEmpty();
			});
			assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_8), records.get(0).value());
		}
		// The producer's app-info MBean is named after its client id, so this proves that
		// addAdditionalProducerProperties was applied.
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("kafka.producer:type=app-info,id=caller-send")));

		assertThrows(KafkaTopicManager.KafkaMissingMessageHandler.class, () -> topicManager.sendMessage("lost", "unregistered"));
		// An Integer sent to a topic whose handler supports String is refused.
		assertThrows(IllegalArgumentException.class, () -> topicManager.sendMessage(42, "send"));
	}

	@Test
	void broadcastConsumersEachProcessEveryMessageWithoutCommitting() throws Exception {
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		// Two consumer names and no group, so each consumer gets every record.
		topicManager.registerBroadcastConsumer("broadcast", "broadcast-1", 10, () -> 100L, () -> 60.0, first, first);
		topicManager.registerBroadcastConsumer("broadcast", "broadcast-2", 10, () -> 100L, () -> 60.0, second, second);
		// they read from the latest offset, so wait until both have polled
		await(() -> !first.metrics.isEmpty() && !second.metrics.isEmpty());

		send("broadcast", "a", "b");
		await(() -> first.processed().size() == 2 && second.processed().size() == 2);
		assertEquals(List.of("a", "b"), first.processed());
		assertEquals(List.of("a", "b"), second.processed());
		assertNull(committed("", "broadcast"));
	}

	@Test
	void queueConsumerProcessesEachMessageOnceAndCommits() throws Exception {
		// A processor for Integer, registered below against a topic whose handler supports String.
		KafkaConsumerProcessor<Integer> integers = new KafkaConsumerProcessor<>() {
			@Override
			public int processMessages(List<Integer> messages) {
				return messages.size();
			}

			@Override
			public void onDeadLetteringDataItems(List<Integer> dataItems) {
			}

			@Override
			public Class<Integer> getSupportedMessageType() {
				return Integer.class;
			}
		};
		assertThrows(IllegalArgumentException.class, () -> topicManager.registerQueueConsumer("queue", "queue", 10,
			() -> 100L, () -> 60.0, new Recorder(), integers, "queue-group"));
		// The refused registration started no consumer thread.
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("QueueConsumerSupport[queue]")));

		// These are sent before the consumer exists, yet all three get processed, so a group with
		// no committed offset starts at the beginning of the partition.
		send("queue", "a", "b", "c");
		Recorder recorder = queueConsumer("queue", 10, new Recorder());
		await(() -> recorder.processed().size() == 3);
		// 3 is the offset after c; a, b and c sit at offsets 0, 1 and 2.
		await(() -> Long.valueOf(3).equals(committed("queue-group", "queue")));
		assertEquals(List.of("a", "b", "c"), recorder.processed());
	}

	@Test
	void partialProcessingCommitsOnlyTheProcessedAndRereadsTheRest() throws Exception {
		send("partial", "a", "b", "c");
		List<Long> committedBefore = new CopyOnWriteArrayList<>();
		// The first call sees no commit and reports one record processed, so offset 1 is
		// committed. The second call gets the unprocessed b and c, sees 1 committed and takes
		// both, after which 3 is committed.
		Recorder recorder = queueConsumer("partial", 10, new Recorder(messages -> {
			committedBefore.add(committed("partial-group", "partial"));
			return committedBefore.size() == 1 ? 1 : messages.size();
		}));
		await(() -> Long.valueOf(3).equals(committed("partial-group", "partial")));
		assertEquals(List.of(List.of("a", "b", "c"), List.of("b", "c")), recorder.batches);
		assertEquals(Arrays.asList(null, 1L), committedBefore);
	}

	@Test
	void failingBatchIsRetriedAndItsFirstItemDeadLetteredOnTheTenthFailure() throws Exception {
		send("retry", "poison", "good");
		AtomicInteger calls = new AtomicInteger();
		// Every batch that starts with poison fails, and calls counts those failures.
		Recorder recorder = queueConsumer("retry", 10, new Recorder(messages -> {
			if (!messages.get(0).equals("poison")) {
				return messages.size();
			}
			// the first failure is logged; the others are suppressed
			RuntimeException failure = new IllegalStateException("cannot process poison");
			throw calls.getAndIncrement() == 0 ? failure : new KafkaSuppressedException(failure);
		}));
		// Offset 2 is reached only once poison has been dead-lettered and good processed.
		await(() -> Long.valueOf(2).equals(committed("retry-group", "retry")));
		// Ten failed attempts come before the first item alone is dead-lettered. Batches 0 through
		// 9 are the failed ones, so the eleventh batch holds only good.
		assertEquals(10, calls.get());
		assertEquals(List.of(List.of("poison")), recorder.deadLettered);
		assertEquals(List.of("good"), recorder.batches.get(10));
	}

	@Test
	void consumerKeepsReconnectingWhenRecreatingItFails() throws Exception {
		send("reconnect", "a");
		AtomicInteger consumersCreated = new AtomicInteger();
		Recorder recorder = queueConsumer("reconnect", 10, new Recorder() {
			@Override
			public int getNumberOfRecordsToProcess(List<ConsumerRecord<Void, byte[]>> records) {
				if (consumersCreated.get() == 1) {
					throw new RuntimeException("processing error");
				}
				return records.size();
			}

			@Override
			public void overrideConsumerProperties(Properties consumerProperties) {
				// the first consumer is created; recreating it after the processing error fails once
				if (consumersCreated.incrementAndGet() == 2) {
					throw new RuntimeException("broker unreachable");
				}
			}
		});
		await(() -> recorder.processed().equals(List.of("a")));
		// Creation 1 succeeds but its processing throws, and creation 2 fails. Creation 3 succeeds
		// and processes a, so exactly three creations are expected.
		assertEquals(3, consumersCreated.get());
	}

	@Test
	void unparseableRecordReachesTheProcessorAsNull() throws Exception {
		// The middle record fails to parse and arrives as null between a and b, in offset order.
		send("unparseable", "a", "unparseable", "b");
		Recorder recorder = queueConsumer("unparseable", 10, new Recorder());
		await(() -> recorder.processed().size() == 3);
		assertEquals(Arrays.asList("a", null, "b"), recorder.processed());
	}

	@Test
	void nothingIsProcessedUntilTheProcessorAsksForRecords() throws Exception {
		send("pause", "a", "b");
		// The first two asks return 0, so nothing is processed. The third returns both records,
		// which gives one batch [a, b] and three asks.
		AtomicInteger pausesLeft = new AtomicInteger(2);
		AtomicInteger asked = new AtomicInteger();
		Recorder recorder = queueConsumer("pause", 10, new Recorder() {
			@Override
			public int getNumberOfRecordsToProcess(List<ConsumerRecord<Void, byte[]>> records) {
				asked.incrementAndGet();
				return pausesLeft.getAndDecrement() > 0 ? 0 : records.size();
			}
		});
		await(() -> !recorder.batches.isEmpty());
		assertEquals(3, asked.get());
		assertEquals(List.of(List.of("a", "b")), recorder.batches);
	}

	@Test
	void metricsCollectorHearsQueueSizesAndLatencies() throws Exception {
		send("metrics", "a", "b", "c");
		// With a poll size of 1, the test expects reported queue sizes of 2 and 1 among the
		// entries, plus a latency entry.
		Recorder recorder = queueConsumer("metrics", 1, new Recorder());
		await(() -> recorder.processed().size() == 3);
		assertTrue(recorder.metrics.containsAll(List.of("queue metrics 2", "queue metrics 1", "latency metrics")), recorder.metrics::toString);
	}
}
