/*
 * Exception carrying a message and an optional cause that defaults to null.
 */
package com.jallanix.sail.ui.diagnosis

class JsonParseException(message: String, cause: Throwable? = null) : Exception(message, cause)
