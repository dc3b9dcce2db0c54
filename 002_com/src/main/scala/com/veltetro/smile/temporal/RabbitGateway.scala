/*
 * Supplies RabbitMQ client connections to callers through one factory method.
 */
package com.veltetro.smile.temporal

trait RabbitGateway {
  def createConnection(): com.rabbitmq.client.Connection
}
