package com.veltetro.smile

/**
 * Caches f's result per key, None included; a key is computed once even when callers race.
 */
class Memo[K, V](f: K => V) {
  private val cache = collection.mutable.Map.empty[K, V]

  def apply(k: K): V = cache.synchronized(cache.getOrElseUpdate(k, f(k)))
}
