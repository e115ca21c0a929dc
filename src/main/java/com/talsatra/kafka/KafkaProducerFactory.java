package com.talsatra.kafka;

import com.talsatra.komodo.topology.KafkaTopology;
import com.talsatra.komodo.util.kafka.KafkaUtils;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.VoidSerializer;
import org.apache.kafka.common.utils.Utils;

import static org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.CLIENT_ID_CONFIG;

public class KafkaProducerFactory {

    /**
     * We double serialization for Kafka messages:
     * 1)  Our handler defines how a message is translated from object to message (and deserialized)
     * 2)  Kafka requires a "key" for each message.  The KafkaMessageHandler does not possess knowledge of keys (especially not unique keys).  Thus, we tie the
     *     'message key' to a null value marker in the form of VoidSerializer
     *
     * @param <T> Topic type
     * @return New Producer tied to topic set.  Please note this should be cached.  Producers have their own thread pool, reusing single
     * instance is ideal.
     */
    public <T> Producer<Void, T> createProducer(RegisteredKafkaTopic<T> registeredKafkaTopic, KafkaTopology talsatraTopology) {
        Properties producerProperties = new Properties();

        String bootstrapServers = KafkaUtils.getBootstrapServersWithDefaultRetry(talsatraTopology);
        // When the retry lookup yields an empty string, fall back to the topology's host list,
        // e.g. ["h1:9092", "h2:9092"] becomes "h1:9092,h2:9092".
        if (bootstrapServers.isEmpty()) {
            bootstrapServers = String.join(",", talsatraTopology.getKafkaHosts());
        }
        producerProperties.setProperty(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        // wait for all replicas to acknowledge each record
        producerProperties.setProperty(ACKS_CONFIG, "all");
        // set client ID for debugging purposes
        producerProperties.setProperty(CLIENT_ID_CONFIG, registeredKafkaTopic.getTopicName() + "-producer");

        // register any additional properties that may be necessary
        registeredKafkaTopic.addAdditionalProducerProperties(producerProperties);

        // Kafka loads configured classes through the context class loader. Kafka's own loader is
        // swapped in for construction, and the caller's loader is restored in finally even if
        // construction throws.
        final Thread currentThread = Thread.currentThread();
        final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
        try {
            currentThread.setContextClassLoader(Utils.getKafkaClassLoader());
            Serializer<T> valueSerializer = new Serializer<T>() {

                // The handler is read once, when the serializer is built, not once per record.
                final KafkaMessageHandler<T> dataConverter = registeredKafkaTopic.getMessageHandler();

                @Override
                public void configure(Map<String, ?> configs, boolean isKey) {
                }

                @Override
                public void close() {
                }

                @Override
                public byte[] serialize(String topic, T data) {
                    try {
                        return dataConverter.toKafkaMessageValue(data);
                    } catch (Exception e) {
                        // Checked handler exceptions cannot pass through Serializer's signature,
                        // so they are wrapped. The producer throws this from send.
                        throw new SerializationException(e);
                    }
                }
            };

            // Keys are always null, so records are spread by the producer's partitioner rather
            // than by a key hash.
            return new KafkaProducer<>(producerProperties, new VoidSerializer(), valueSerializer);
        } finally {
            currentThread.setContextClassLoader(originalClassLoader);
        }
    }


}
