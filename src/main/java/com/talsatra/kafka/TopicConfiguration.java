package com.talsatra.kafka;

import java.util.Map;

public interface TopicConfiguration {

    /**
     * @return A map of the topic configuration settings.  In the form:
     * <p>
     * partitions = 6
     * replication-factor = 2
     */
    Map<String, String> getTopicConfigurationMap();

    /**
     * Becomes a key in the merged config; duplicate names across beans fail startup.
     */
    String getTopicName();

}
