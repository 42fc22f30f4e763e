/*
 * Starts Spark's in-process Kafka broker when constructed, publishes string key/value pairs to a
 * topic that each send first creates, and stops the broker on teardown.
 */
package org.apache.spark.streaming.kafka

import java.util.Properties

import kafka.producer.{KeyedMessage, Producer, ProducerConfig}

/** Test helper: Spark's in-process Kafka 0.8 broker (KafkaTestUtils is private[kafka]), sending keyed messages. */
class EmbeddedKafka {
  private val utils = new KafkaTestUtils
  // The broker starts in the constructor, so brokerAddress and send work right after construction,
  // and teardown must be called to stop it.
  utils.setup()

  def brokerAddress: String = utils.brokerAddress

  def send(topic: String, messages: Seq[(String, String)]): Unit = {
    utils.createTopic(topic)
    val props = new Properties()
    props.put("metadata.broker.list", brokerAddress)
    props.put("serializer.class", "kafka.serializer.StringEncoder")
    // The partition leader must confirm each write, and the producer keeps its default synchronous
    // mode, so send returns only after those confirmations.
    props.put("request.required.acks", "1")
    val producer = new Producer[String, String](new ProducerConfig(props))
    // Each call uses its own producer, which is closed in finally even when sending throws.
    try producer.send(messages.map { case (k, v) => new KeyedMessage(topic, k, v) }: _*) finally producer.close()
  }

  def teardown(): Unit = utils.teardown()
}
