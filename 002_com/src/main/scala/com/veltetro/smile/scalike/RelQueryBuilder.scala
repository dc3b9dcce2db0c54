/*
 * Empty marker trait returned by field condition methods for chaining.
 */
package com.veltetro.smile.scalike

trait RelQueryBuilder {

}
