package ir.pelnenex.taxi

/** A chat timestamp split into whole seconds and the remaining nanoseconds. */
private data class ChatTime(val seconds: Long, val nanos: Int)
