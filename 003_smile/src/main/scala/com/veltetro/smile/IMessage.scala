/*
 * Declares a message trait that adds no members to Message.
 */
package com.veltetro.smile

trait IMessage extends Message
