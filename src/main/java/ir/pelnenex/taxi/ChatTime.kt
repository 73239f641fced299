package ir.pelnenex.taxi

/** A chat timestamp split into whole seconds and the remaining nanoseconds. */
data class ChatTime(val seconds: Long, val nanos: Int)
