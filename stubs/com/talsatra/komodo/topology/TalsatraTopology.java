// Stand-in for the unavailable internal library: only the members this project calls.
package com.talsatra.komodo.topology;

import java.util.List;

/**
 * A topology made from a fixed list of Kafka brokers.
 */
public class TalsatraTopology implements KafkaTopology {
	private final List<String> kafkaHosts;

	public TalsatraTopology(List<String> kafkaHosts) {
		this.kafkaHosts = List.copyOf(kafkaHosts);
	}

	@Override
	public List<String> getKafkaHosts() {
		return kafkaHosts;
	}
}
