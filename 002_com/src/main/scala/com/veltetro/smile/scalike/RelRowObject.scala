/*
 * Empty marker trait for the row objects that RelQuery subclasses map results into.
 */
package com.veltetro.smile.scalike

trait RelRowObject {

}
