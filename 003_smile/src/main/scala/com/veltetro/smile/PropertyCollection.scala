/*
 * Declares an empty marker trait with no members or behavior.
 */
package com.veltetro.smile

trait PropertyCollection {}
