/*
 * A message sink whose info and error do nothing and never call the message builder, served as one
 * shared instance.
 */
package app.tracing

class NoOpMessageSink : MessageSink {
    companion object {
        private val noOp: MessageSink = NoOpMessageSink()
        fun getNoOp(): MessageSink = noOp
    }

    override fun info(value: Any?, messageBuilder: () -> String) = Unit
    override fun error(value: Any?, messageBuilder: () -> String) = Unit
}
