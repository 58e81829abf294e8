package scratchvideo

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import app.video.VideoEncoder
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = com.evrarel.pixelworld.Phone.SCREEN)
class VideoEncoderScratchTest {
    @Test
    fun encodes() {
        val w = 64; val h = 48
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(w * h * 3 / 2, w * h * 3 / 2) { i, o -> o.put(i) })
        val file = File.createTempFile("v", ".mp4")
        val enc = VideoEncoder()
        enc.startRecordingSized(file.absolutePath, w + 1, h)
        val bmp = Bitmap.createBitmap(w + 1, h, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.RED)
        enc.encodeFrames(bmp, 5)
        enc.encodeFrames(bmp, 29, 2)
        enc.encodeFrames(bmp, 1, 3)
        assertTrue(enc.isRecording())
        enc.stopRecording()
        println("SCRATCH size=" + file.length() + " recording=" + enc.isRecording())
        assertTrue(file.length() > 0)
    }
}
