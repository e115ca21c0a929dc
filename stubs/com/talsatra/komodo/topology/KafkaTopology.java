// Stand-in for the unavailable internal library: only the members this project calls.
package com.talsatra.komodo.topology;

import java.util.List;

/**
 * Where the Kafka brokers are.
 */
public interface KafkaTopology {
	/**
	 * @return the brokers as "host:port" entries
	 */
	List<String> getKafkaHosts();
}
