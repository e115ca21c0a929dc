// Stand-in for the unavailable internal library: only the members this project calls.
package com.talsatra.komodo.util.kafka;

import com.talsatra.komodo.topology.KafkaTopology;

public final class KafkaUtils {
	private KafkaUtils() {
	}

	/**
	 * @return the topology's hosts joined for bootstrap.servers, or "" when it has none
	 */
	public static String getBootstrapServersWithDefaultRetry(KafkaTopology kafkaTopology) {
		return String.join(",", kafkaTopology.getKafkaHosts());
	}
}
