/*
 * Empty marker trait returned by update field setters for chaining.
 */
package com.veltetro.smile.scalike

trait RelUpdateBuilder {

}
