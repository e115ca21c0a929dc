/*
 * Builds the Spring beans that set up Kafka. Every TopicConfiguration bean, including the default
 * one, is merged into a single Config that backs the TopicManager. That manager and the provider's
 * topology feed the TopicManagerSelector. The selector, the producer factory and every
 * RegisteredKafkaTopic bean then build the KafkaTopicManager, whose constructor registers each
 * topic before the context finishes starting.
 */
package com.talsatra.kafka;

import com.talsatra.komodo.util.kafka.KafkaTopicConfiguration;
import com.talsatra.komodo.util.kafka.TopicManager;
import com.google.common.collect.ImmutableMap;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KafkaInAeSpringConfig  {

    public static final String BEAN_NAME_KAFKA_TOPIC_MANAGER = "kafkaTopicManager";

    /**
     * Kafka can require a config object -- this constructs a kafka Config object from the given topic configurations
     * @param topicConfigurationList -- configurations provided for certain topics for Kafka
     * @return -- a complete topic description matching the format Kafka expects
     */
    public static Config buildKafkaConfiguration(List<TopicConfiguration> topicConfigurationList) {
        // Nests the settings as kafka -> topic -> topic name -> settings map, so a topic "events"
        // with partitions = 6 reads as kafka.topic.events.partitions. Two configurations with the
        // same topic name make Collectors.toMap throw IllegalStateException.
        return ConfigFactory.parseMap(
            ImmutableMap.of("kafka",
                ImmutableMap.of("topic", topicConfigurationList.stream().collect(
                    Collectors.toMap(TopicConfiguration::getTopicName, TopicConfiguration::getTopicConfigurationMap))
                )
            )
        );
    }

    /**
     * Because this bean is itself a TopicConfiguration, Spring includes it in the list injected
     * into topicManager.
     */
    @Bean
    public TopicConfiguration defaultConfiguration() {
        return new DefaultTopicConfiguration();
    }

    @Bean
    public TopicManager topicManager(KafkaTopologyProvider kafkaTopologyProvider, List<TopicConfiguration> topicConfigurationList) {
        KafkaTopicConfiguration kafkaTopicConfiguration = new KafkaTopicConfiguration(buildKafkaConfiguration(topicConfigurationList));
        return new TopicManager(kafkaTopologyProvider.getKafkaTopology(), kafkaTopicConfiguration);
    }

    @Bean
    KafkaProducerFactory kafkaProducerFactory() { return new KafkaProducerFactory(); }

    @Bean
    public TopicManagerSelector defaultTopicManagerSelector(TopicManager topicManager, KafkaTopologyProvider kafkaTopologyProvider) {
        return new DefaultTopicManagerSelector(topicManager, kafkaTopologyProvider.getKafkaTopology());
    }

    /**
     * Named with the constant so other beans can look it up by name. Creating it blocks until
     * every registered topic is available.
     */
    @Bean(BEAN_NAME_KAFKA_TOPIC_MANAGER)
    public KafkaTopicManager kafkaTopicManager(TopicManagerSelector topicManagerSelector,
                                               KafkaProducerFactory producerFactory,
                                               List<RegisteredKafkaTopic<?>> kafkaTopicsToRegister) {
        return new KafkaTopicManager(topicManagerSelector, producerFactory, kafkaTopicsToRegister);
    }

}
