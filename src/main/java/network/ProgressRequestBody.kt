/*
 * Wraps a request body so that each chunk written during an upload adds to the byte count in a
 * ShareInfo's progress and emits that ShareInfo through an RxJava emitter. writeTo sends the
 * delegate's output through a ProgressSink, which forwards the bytes before counting them. Length
 * and type come unchanged from the delegate.
 */
package network

import com.evrarel.pixelworld.bean.ShareInfo
import io.reactivex.ObservableEmitter
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Buffer
import okio.ForwardingSink
import okio.Sink
import okio.buffer

/**
 * 带进度的请求体
 *
 */
class ProgressRequestBody(private val delegate: RequestBody, val shareInfo: ShareInfo, val emitter: ObservableEmitter<ShareInfo>) : RequestBody() {

    private var bufferedSink: BufferedSink? = null

    override fun contentLength(): Long = delegate.contentLength()
    override fun contentType(): MediaType? = delegate.contentType()

    override fun writeTo(sink: BufferedSink) {
        // Each write wraps the sink it is given, so a retried write does not go to the previous one.
        //包装完成的BufferedSink
        bufferedSink = wrapSink(sink).buffer()
        delegate.writeTo(bufferedSink!!)
        //必须调用flush，否则最后一部分数据可能不会被写入
        bufferedSink?.flush()
    }

    /**
     * 写入，回调进度接口
     */
    private fun wrapSink(sink: Sink): ProgressSink = ProgressSink(sink, this)

    class ProgressSink(delegate: Sink, private val requestBody: ProgressRequestBody) : ForwardingSink(delegate) {

        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)

            // Progress is created on the first write, and a stored length of zero is filled in
            // from contentLength. For example, writes of 4096 and 2048 bytes to a 10000-byte body
            // leave bytesWritten at 6144 of 10000.
            if (requestBody.shareInfo.progress == null) {
                requestBody.shareInfo.progress = Progress(0L, requestBody.contentLength())
            }
            if (requestBody.shareInfo.progress!!.contentLength == 0L) {
                requestBody.shareInfo.progress!!.contentLength = requestBody.contentLength()
            }
            requestBody.shareInfo.progress!!.bytesWritten += byteCount
            // The same ShareInfo instance is emitted for each chunk, holding whatever progress it
            // has at that point.
            requestBody.emitter.onNext(requestBody.shareInfo)
        }


    }

    class Progress(
            var bytesWritten: Long,
            var contentLength: Long
    )
}
