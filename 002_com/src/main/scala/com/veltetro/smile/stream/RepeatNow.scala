/*
 * Carries a source database so a replication round reuses it.
 */
package com.veltetro.smile.stream

import com.mongodb.client.MongoDatabase

case class RepeatNow(sourceDB: MongoDatabase)
