package com.talsatra.kafka;

import com.talsatra.komodo.topology.TalsatraTopology;

/**
 * Container to abstract away how the means to build the basis of TalsatraTopologies can be acquired.
 */
@FunctionalInterface
public interface KafkaTopologyProvider {
    /**
     * Called once by each of the topicManager and defaultTopicManagerSelector beans.
     */
    TalsatraTopology getKafkaTopology();
}
