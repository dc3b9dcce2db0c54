package com.veltetro.smile

/**
 * Smile 的 Exception
 */
class SmileException (message: String) extends RuntimeException(message: String)
