package com.talsatra.kafka;

/**
 * Class to represent that an exception that was suppressed due to injected Kafka behavior
 */
public class KafkaSuppressedException extends RuntimeException{

    /**
     * Only an Exception can be the cause here, never an Error.
     */
    public KafkaSuppressedException(Exception cause) {
        super(cause);
    }

}
