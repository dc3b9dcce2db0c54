/*
 * Empty marker trait that bounds the DT type parameter of queries and updates.
 */
package com.veltetro.smile.scalike

trait RelCollectionTypes {

}
