/*
 * Turns a series of bitmaps into an MP4 video. startRecordingSized sets up the encoder, the muxer
 * and reusable pixel buffers. encodeFrames converts one bitmap to NV12 and queues it as many
 * frames as asked, draining encoded output after each. stopRecording sends end of stream, drains
 * the rest and releases everything. Timestamps come from a frame counter, so a bitmap repeated n
 * times lasts n thirtieths of a second, and samples reach the muxer only after the codec has
 * announced its output format.
 */
package app.video

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Bundle

/**
 * Encodes bitmaps into an H.264 MP4 file at 30 frames per second, with MediaCodec and MediaMuxer.
 * Each bitmap is converted from ARGB to YUV 4:2:0 and written as one or more frames. The calls of
 * one recording come from one thread; isRecording may be read from another.
 */
class VideoEncoder {

    /**
     * codec and muxer are non-null only between a start and the following stop.
     */
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Set by addTrack when the output format arrives; -1 until then.
     */
    private var trackIndex = -1
    private var muxerStarted = false
    @Volatile
    private var recording = false
    private var width = 0
    private var height = 0
    private var frameCount = 0L
    /**
     * 0 means no frame has been written yet in this recording, so the first segment requests no
     * key frame.
     */
    private var segment = 0
    /**
     * Sized once per recording and reused for every bitmap, so frames allocate nothing.
     */
    private var argb = IntArray(0)
    private var nv12 = ByteArray(0)

    fun isRecording(): Boolean = recording

    /**
     * Starts a new file at path. H.264 needs even sizes, so an odd width or height drops its last
     * pixel column or row.
     */
    fun startRecordingSized(path: String, width: Int, height: Int) {
        // Clearing the low bit rounds down to even: 721 becomes 720, and 720 stays 720.
        this.width = width and 1.inv()
        this.height = height and 1.inv()
        trackIndex = -1
        muxerStarted = false
        frameCount = 0L
        segment = 0
        argb = IntArray(this.width * this.height)
        // A full Y plane plus U and V at a quarter size each: 720x1280 gives 921600 + 460800 =
        // 1382400 bytes.
        nv12 = ByteArray(this.width * this.height * 3 / 2)

        val format = MediaFormat.createVideoFormat(MIME_TYPE, this.width, this.height)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        // Three bits per pixel per second: 720x1280 asks for 2764800 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.width * this.height * 3)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        // A key frame at least every second, besides those requested at segment changes.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        codec = MediaCodec.createEncoderByType(MIME_TYPE).apply {
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
        // Created now but started in drain, once the output format is known.
        muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        recording = true
    }

    /**
     * Writes the bitmap as count frames. segment names the part of the video the frames belong to
     * (1 the street, 2 the hold after the cheer, 3 the end card); each new segment starts on a key
     * frame.
     */
    fun encodeFrames(bitmap: Bitmap, count: Int, segment: Int = 1) {
        val codec = codec ?: return
        if (!recording) return
        // Only a change of segment after the first one requests a key frame; repeated calls with
        // the same segment keep encoding normally.
        if (segment != this.segment) {
            if (this.segment != 0) {
                codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
            }
            this.segment = segment
        }
        // Converted once and reused for all count frames; each copy still gets its own timestamp
        // from frameCount.
        toNv12(bitmap)
        repeat(count) {
            queueFrame(codec)
            // Draining after every frame keeps output moving, so the codec goes on freeing input
            // buffers.
            drain(false)
        }
    }

    /**
     * Ends the stream, writes what the codec still holds and closes the file. Safe to call after a
     * failed start or a failed frame: whatever was created is released.
     */
    fun stopRecording() {
        val codec = codec
        val muxer = muxer
        try {
            if (codec != null && recording) {
                // When no input buffer frees within TIMEOUT_US, the end-of-stream flag is not
                // sent, and the finally block closes whatever was written.
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    codec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    drain(true)
                }
            }
        } finally {
            recording = false
            // Cleared first, so an encodeFrames call after this returns at once.
            this.codec = null
            this.muxer = null
            // Each release sits in its own finally, so a throw from codec.stop still releases the
            // codec and the muxer.
            try {
                codec?.stop()
            } finally {
                codec?.release()
                try {
                    // MediaMuxer.stop throws if the muxer never started, hence the muxerStarted
                    // check.
                    if (muxerStarted) muxer?.stop()
                } finally {
                    muxerStarted = false
                    muxer?.release()
                }
            }
        }
    }

    /**
     * ARGB to YUV 4:2:0 with the BT.601 integer formulas: a full Y plane, then U and V interleaved
     * (NV12), each chroma sample the average of a 2x2 block.
     */
    private fun toNv12(bitmap: Bitmap) {
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        for (i in 0 until width * height) {
            val c = argb[i]
            // Studio-range luma: white (255,255,255) gives (56100 + 128) shr 8 = 219, plus 16 =
            // 235; black gives 16.
            nv12[i] = (((66 * red(c) + 129 * green(c) + 25 * blue(c) + 128) shr 8) + 16).toByte()
        }
        // Chroma follows the Y plane, one U byte and one V byte per 2x2 block. This needs an even
        // width and height, which startRecordingSized ensures.
        var uv = width * height
        for (y in 0 until height step 2) {
            for (x in 0 until width step 2) {
                val top = y * width + x
                val bottom = top + width
                // Integer division truncates the average of the four pixels.
                val r = (red(argb[top]) + red(argb[top + 1]) + red(argb[bottom]) + red(argb[bottom + 1])) / 4
                val g = (green(argb[top]) + green(argb[top + 1]) + green(argb[bottom]) + green(argb[bottom + 1])) / 4
                val b = (blue(argb[top]) + blue(argb[top + 1]) + blue(argb[bottom]) + blue(argb[bottom + 1])) / 4
                // For a grey pixel, equal r, g and b make the weights cancel: (0 + 128) shr 8 = 0,
                // so both U and V come out at 128.
                nv12[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                nv12[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
            }
        }
    }

    /**
     * Fills an input buffer with the current frame: through its Image planes where the codec
     * offers them (any YUV 4:2:0 layout), else as a semi-planar buffer.
     */
    private fun queueFrame(codec: MediaCodec) {
        var index = codec.dequeueInputBuffer(TIMEOUT_US)
        // A full codec frees input buffers only as output is taken, so output is drained between
        // tries; the loop runs until a buffer frees.
        while (index < 0) {
            drain(false)
            index = codec.dequeueInputBuffer(TIMEOUT_US)
        }
        val image = codec.getInputImage(index)
        if (image != null) {
            writeImage(image)
        } else {
            val buffer = codec.getInputBuffer(index)!!
            buffer.clear()
            buffer.put(nv12)
        }
        // The reported size is the NV12 length on both paths.
        codec.queueInputBuffer(index, 0, nv12.size, presentationTimeUs(), 0)
        frameCount++
    }

    private fun writeImage(image: Image) {
        val planes = image.planes
        val luma = planes[0]
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Absolute puts by index leave the buffer position alone. rowStride and
                // pixelStride place each byte whatever padding or interleaving the codec's layout
                // has.
                luma.buffer.put(row * luma.rowStride + col * luma.pixelStride, nv12[row * width + col])
            }
        }
        val chromaWidth = width / 2
        for (plane in 1..2) {
            val chroma = planes[plane]
            for (row in 0 until height / 2) {
                for (col in 0 until chromaWidth) {
                    chroma.buffer.put(
                        row * chroma.rowStride + col * chroma.pixelStride,
                        nv12[width * height + (row * chromaWidth + col) * 2 + plane - 1]
                    )
                }
            }
        }
    }

    /**
     * Moves encoded frames into the muxer. The muxer starts once the codec reports its output
     * format. At the end of the stream it waits for the last buffer, up to about three seconds.
     */
    private fun drain(endOfStream: Boolean) {
        val codec = codec ?: return
        val muxer = muxer ?: return
        var waits = 0
        while (true) {
            // Non-blocking during normal frames; at end of stream each poll waits up to
            // TIMEOUT_US.
            val index = codec.dequeueOutputBuffer(bufferInfo, if (endOfStream) TIMEOUT_US else 0L)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Only empty polls count towards MAX_EOS_WAITS; between frames an empty poll
                // returns at once.
                if (!endOfStream || ++waits > MAX_EOS_WAITS) return
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // addTrack must come before start; the codec reports its format once, so the track
                // is added once.
                trackIndex = muxer.addTrack(codec.outputFormat)
                muxer.start()
                muxerStarted = true
            } else if (index >= 0) {
                val data = codec.getOutputBuffer(index)
                // The codec config data travels in the output format, not as a sample.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    bufferInfo.size = 0
                }
                // Output that arrives before the muxer starts is dropped.
                if (bufferInfo.size > 0 && muxerStarted && data != null) {
                    data.position(bufferInfo.offset)
                    data.limit(bufferInfo.offset + bufferInfo.size)
                    muxer.writeSampleData(trackIndex, data, bufferInfo)
                }
                codec.releaseOutputBuffer(index, false)
                // The end-of-stream buffer is the last one, so the loop stops there.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }

    private fun red(color: Int): Int = (color shr 16) and 0xff

    private fun green(color: Int): Int = (color shr 8) and 0xff

    private fun blue(color: Int): Int = color and 0xff

    /**
     * Multiplies before dividing: frame 45 gives 45 * 1000000 / 30 = 1500000, which is 1.5 s.
     */
    private fun presentationTimeUs(): Long = frameCount * 1_000_000L / FRAME_RATE

    companion object {
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val FRAME_RATE = 30
        private const val TIMEOUT_US = 10_000L
        private const val MAX_EOS_WAITS = 300
    }
}
