/*
 * Adapts Flyway's JDBC migration hook to a no-argument migrate() that ignores the connection.
 */
package com.veltetro.smile.migration

import java.sql.Connection
import org.flywaydb.core.api.migration.jdbc.JdbcMigration

trait SlickMigration extends JdbcMigration {
  def migrate() {}

  final override def migrate(connection: Connection) {
    migrate()
  }
}
