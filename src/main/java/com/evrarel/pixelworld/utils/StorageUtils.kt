/*
 * Resolves and creates the app's storage locations, and offers file helpers for deleting, saving
 * bitmaps, formatting sizes and turning content URIs into file paths. Everything lives in the
 * companion object. Its initializer reads three base paths (external files, cache, internal files)
 * from the ContextHelper context once, when the companion is first used. Most directory getters
 * add a fixed folder name to getRootDirectory and create the folder with mkdirs before returning
 * it, so callers can write into the result right away. Per-user drawing folders sit under internal
 * files and are keyed by the current user id from AuthManager.
 */
package com.evrarel.pixelworld.utils

import android.annotation.TargetApi
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import com.evrarel.pixelworld.firebase.AuthManager
import helper.ContextHelper
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * The private constructor allows no instances, so every member is reached through the companion.
 */
class StorageUtils private constructor() {

    companion object {

        private const val SAVE_APP_NAME = "PixelFun"

        /**
         * Combined with SAVE_VIDEO_FOLDER in getVideoTownletDirectory to form /townlet/video under
         * the root.
         */
        private const val SAVE_TOWNLET_VIDEO_FOLDER = "/townlet"

        /** 统一的存储目录  */
        private const val SAVE_FOLDER = "/$SAVE_APP_NAME"
        /** 统一的log目录  */
        private const val SAVE_LOG_FOLDER = "/log"
        /** 视频目录  */
        private const val SAVE_VIDEO_FOLDER = "/video"
        /** 附件生成目录  */
        private const val SAVE_ATTACHMENT_FOLDER = "/Download"
        /**  缓存目录  */
        private const val CACHE_FOLDER = "/cache"
        /**  音乐临时目录  */
        private const val AUDIO_TEMP_FOLDER = "/audio"
        /**  素材临时目录  */
        private const val MATERIAL_FOLDER = "/material"
        /**  分享临时目录  */
        private const val SHARE_TEMP_FOLDER = "/.share"
        /**
         * These user drawing folder names are resolved under the internal files directory, not
         * under getRootDirectory.
         */
        private const val USER_DRAW_FOLDER = "/userDraw"
        private const val USER_DRAW_WORKS_FOLDER = "/userDrawWorks"
        private const val USER_DRAW_MAP = "/userDrawMap"
        private const val USER_DRAW_MAP_GUIDE = "/userDrawMapGuide"
        private const val USER_DRAW_TOWNLET = "/userDrawTownlet"
        /**
         * Property initializers and init blocks run in declaration order, so this is set before
         * the init block below; it holds the same cache path as sDataRootPath.
         */
        val dataRootPath: String =
            ContextHelper.getContext(this)
                .cacheDir.path

        var sSdRootPath: String
        var sDataRootPath: String
        private var sFileRootPath: String


        /**
         * The !! on getExternalFilesDir makes companion initialization throw if the platform
         * returns null for it.
         */
        init {
            sSdRootPath = ContextHelper.getContext(this)
                .getExternalFilesDir(null)!!.path
            sDataRootPath =
                ContextHelper.getContext(this)
                    .cacheDir.path
            sFileRootPath =
                ContextHelper.getContext(this)
                    .filesDir.path
        }

        /**
         * The media state is checked on every call, so the root can move between the two bases.
         * For example, mounted storage gives <external files>/PixelFun, and anything else gives
         * <cache>/PixelFun.
         */
        private fun getRootDirectory() = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
            sSdRootPath + SAVE_FOLDER else sDataRootPath + SAVE_FOLDER


        private fun getTempAudioDirectory(): String {
            val path = getRootDirectory() + AUDIO_TEMP_FOLDER
            val folder = File(path)
            if (!folder.exists()) folder.mkdirs()
            return path
        }

        /**
         * The share and townlet temp files go here, and most of them have fixed names, so each new
         * export replaces the previous one.
         */
        private fun getTempShareDirectory(): String {
            val path = getRootDirectory() + SHARE_TEMP_FOLDER
            val folder = File(path)
            if (!folder.exists()) folder.mkdirs()
            return path
        }


        /**
         * Returns true only when the folder was missing and mkdirs succeeded; an existing folder
         * gives false. The callers in this object ignore the result.
         */
        @JvmStatic
        private fun confirmFolderExist(folderPath: String): Boolean {
            val folder = File(folderPath)
            return if (!folder.exists()) folder.mkdirs() else false
        }

        /**
         * An empty path returns at once. Otherwise the path is removed, whether it is a single
         * file or a whole directory tree.
         */
        @JvmStatic
        fun deleteFile(filePath: String) {
            if (TextUtils.isEmpty(filePath)) {
                return
            }
            deleteFile(File(filePath))
        }


        /**
         * Deletion is depth first: children go before their directory, because a directory that
         * still has entries cannot be removed. A null from listFiles is treated as having no
         * children.
         */
        @JvmStatic
        private fun deleteFile(file: File?) {
            if (file == null || !file.exists()) {
                return
            }
            if (file.isDirectory) {
                file.listFiles()?.forEach {
                    deleteFile(it)
                }
            }
            deleteFileSafely(file)
        }

        /**
         * The file is renamed to a sibling named by the current time in milliseconds, for example
         * /x/a.jpg becomes /x/<millis>, and then that name is deleted. The return value is the
         * result of deleting the renamed path, and a null file returns false.
         */
        @JvmStatic
        fun deleteFileSafely(file: File?): Boolean {
            if (file != null) {
                val tmpPath = file.parent + File.separator + System.currentTimeMillis()
                val toDelete = File(tmpPath)
                file.renameTo(toDelete)
                return toDelete.delete()
            }
            return false
        }

        /**
         * Internal files path plus /PixelFun. Unlike the other directory getters, this one does
         * not create the folder.
         */
        fun getAppInnerDirectory() =  "$sFileRootPath$SAVE_FOLDER"

        fun getAttachmentSaveDirectory(): String {
            val path = getRootDirectory() + SAVE_ATTACHMENT_FOLDER
            val folder = File(path)
            if (!folder.exists()) folder.mkdirs()
            return path
        }


        /**
         * Uses the same mounted check as getRootDirectory. externalCacheDir can be null, which is
         * why the return type is nullable.
         */
        @JvmStatic
        fun getAvailableCacheDir(context: Context): File? {
            return if (isExternalStorageWritable()) {
                context.externalCacheDir
            } else {
                context.cacheDir
            }
        }

        fun getCacheFolder(): String {
            val path = getRootDirectory() + CACHE_FOLDER
            val folder = File(path)
            if (!folder.exists()) folder.mkdirs()
            return path
        }

        /**
         * Reads only the MediaStore _data column of the first matching row. Returns null when the
         * query gives no cursor or no rows. The cursor is closed in finally on every path, and
         * exceptions still reach the caller.
         */
        @JvmStatic
        fun getDataColumn(context: Context, uri: Uri?, selection: String?,
                          selectionArgs: Array<String>?): String? {
            var cursor: Cursor? = null
            val column = MediaStore.Images.Media.DATA
            val projection = arrayOf(column)
            try {
                // A null uri throws here, before any query runs.
                cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(column)
                    return cursor.getString(columnIndex)
                }
            } finally {
                cursor?.close()
            }
            return null
        }

        @JvmStatic
        fun getFileOriginName(path: String): String? {
            val file = File(path)
            if (!file.exists()) {
                return null
            }
            return file.name
        }

        @JvmStatic
        fun getFormatFileSizeString(fileS: Double): String {
            val df: NumberFormat = DecimalFormat("#.00")
            return if (fileS == 0.0) {
                "0B"
            } else if (fileS < 1024) {
                df.format(fileS) + "B"
            } else if (fileS < 1048576) {
                df.format(fileS / 1024) + "KB"
            } else if (fileS < 1073741824) {
                df.format(fileS / 1048576) + "MB"
            } else {
                df.format(fileS / 1073741824) + "GB"
            }
        }

        /**
         * The shared DCIM folder, which the system gallery shows. The brand comparison is exact
         * and case-sensitive.
         */
        fun getGalleryPath(): String {
            val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path
            return if (Build.BRAND == "Xiaomi") "${dcim}/Camera" else dcim
        }

        @JvmStatic
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Throws(Exception::class)
        fun getImageAbsolutePath(context: Context?, imageUri: Uri?): String? {
            // Checks three document-provider kinds in turn, then plain content and file URIs. A
            // null context or URI returns null, and so does any case that none of the branches
            // match.
            context ?: return null
            imageUri ?: return null
            if (DocumentsContract.isDocumentUri(context, imageUri)) {
                if (isExternalStorageDocument(imageUri)) {
                    val docId = DocumentsContract.getDocumentId(imageUri)
                    // A document id such as primary:Pictures/a.jpg splits on the literal colon
                    // into [primary, Pictures/a.jpg], which gives <external
                    // storage>/Pictures/a.jpg. Other volume types fall through to null.
                    val split = docId!!.split("\\:".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]
                    if ("primary".equals(type, ignoreCase = true)) {
                        return Environment.getExternalStorageDirectory().toString() + "/" +
                                split[1]
                    }
                } else if (isDownloadsDocument(imageUri)) {
                    val id = DocumentsContract.getDocumentId(imageUri)
                    val rawPrefix = "raw:"
                    if (!TextUtils.isEmpty(id)) {
                        // An id such as raw:/storage/x/file.pdf already holds a path, so the
                        // prefix is stripped and the rest is returned.
                        if (id!!.startsWith(rawPrefix)) {
                            return id.substring(rawPrefix.length, id.length)
                        }
                    }

                    val contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"),
                            java.lang.Long.valueOf(id)!!)

                    return getDataColumn(context, contentUri, null, null)
                } else if (isMediaDocument(imageUri)) {
                    val docId = DocumentsContract.getDocumentId(imageUri)
                    // An id such as image:42 selects the images table and queries the row with
                    // _id=42; video and audio ids map to their own tables in the same way.
                    val split = docId!!.split("\\:".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]

                    var contentUri: Uri? = null
                    if ("image" == type) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else if ("video" == type) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else if ("audio" == type) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }

                    val selection = "_id=?"
                    val selectionArgs = arrayOf(split[1])
                    return getDataColumn(context, contentUri, selection, selectionArgs)
                }
            } else if ("content".equals(imageUri.scheme, ignoreCase = true)) {
                // For URIs from the photos provider authority, the last path segment is returned
                // as it is, without a query.
                return if (isGooglePhotosUri(imageUri)) imageUri.lastPathSegment else getDataColumn(context, imageUri, null, null)
            } else if ("file".equals(imageUri.scheme, ignoreCase = true)) {
                return imageUri.path
            }

            return null

        }

        fun getLogStorageDirectory(): String {
            val path = getRootDirectory() + SAVE_LOG_FOLDER
            val folder = File(path)
            if (!folder.exists()) folder.mkdirs()
            return path
        }

        /**
         * Always placed under the internal cache directory, whatever the external storage state.
         */
        fun getMaterialCacheFolder(): String {
            val file = File(ContextHelper.getContext(this).cacheDir, MATERIAL_FOLDER)
            if (!file.exists()) file.mkdirs()
            return file.absolutePath
        }

        @JvmStatic
        fun getMediaFileDuration(filePath: String): Int {

            try {
                if (!TextUtils.isEmpty(filePath) && File(filePath).exists()) {
                    val retriever = MediaMetadataRetriever()
                    retriever.setDataSource(filePath)
                    val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    retriever.release()
                    return if(!TextUtils.isEmpty(time)) {
                        return Integer.parseInt(time)
                    } else {
                        0
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return 0
        }

        @JvmStatic
        fun getShareBitmapFilePath(bitmap: Bitmap): String? {
            var path: String? = "${getTempShareDirectory()}${File.separator}share_my_art_draw.jpg"
            val folderPath = File(path).parent
            confirmFolderExist(folderPath)
            var op: FileOutputStream? = null
            try {
                op = FileOutputStream(path)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, op)
                op.flush()
                op.close()
            } catch (e: Exception) {
                path = null
                e.printStackTrace()
            } finally {
                if (op != null) {
                    try {
                        op.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                // The bitmap is recycled whether the write succeeded or failed, so the caller must
                // not draw or reuse it after this call.
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
            return path
        }

        @JvmStatic
        fun getShareDrawVideoPath(drawUUID: String) = "${getVideoDirectory()}${File.separator}$drawUUID.mp4"

        fun getTempAccVideoFile(): File {
            // The audio temp names are fixed, so every call to the same getter returns the same
            // path.
            return File(getTempAudioDirectory(), "person_run.m4a")
        }

        fun getTempCropMp3VideoFile(): File {
            return File(getTempAudioDirectory(), "person_run_crop.mp3")
        }

        fun getTempDrawTextFile(): File {
            // Unlike the share temp files, this one sits directly in the internal cache directory,
            // and nothing is created here.
            return File(ContextHelper.getContext(this).cacheDir, "tempDraw.jpg")
        }

        fun getTempM4aVideoFile(): File {
            return File(getTempShareDirectory(), "person_run_audio.m4a")
        }

        fun getTempMergeVideoFile(): File {
            return File(getTempShareDirectory(), "PixelFunmerge.mp4")
        }

        fun getTempMp3VideoFile(): File {
            return File(getTempAudioDirectory(), "person_run.mp3")
        }

        fun getTempPictureFile(): File {
            return File(getTempShareDirectory(), "PixelFun.jpg")
        }

        fun getTempVideoFile(): File {
            return File(getTempShareDirectory(), "PixelFun.mp4")
        }

/////////////////////////////////////////////////////////////////////////////
// townlet
/////////////////////////////////////////////////////////////////////////////
        fun getTownletTempMergeVideoFile(uuid: String): File {
            // Each uuid gets its own subfolder under the share temp directory; for example, uuid
            // abc gives <share>/abc/abcmerge.mp4. The folder is created, the file is not.
            val tempPath = getTempShareDirectory()
            val dirPath = File("${tempPath}${File.separator}${uuid}")
            if(!dirPath.exists()) {
                dirPath.mkdirs()
            }
            return File("$tempPath${File.separator}$uuid", "${uuid}merge.mp4")
        }
        /**
         * Same per-uuid layout as the merge file, here naming <uuid>panorama.jpg.
         */
        fun getTownletTempPanoramaPicFile(uuid: String): File {
            val tempPath = getTempShareDirectory()
            val dirPath = File("${tempPath}${File.separator}${uuid}")
            if(!dirPath.exists()) {
                dirPath.mkdirs()
            }
            return File("$tempPath${File.separator}$uuid", "${uuid}panorama.jpg")
        }

        fun getTownletTempPicFile(uuid: String): File {
            val tempPath = getTempShareDirectory()
            val dirPath = File("${tempPath}${File.separator}${uuid}")
            if(!dirPath.exists()) {
                dirPath.mkdirs()
            }
            return File("$tempPath${File.separator}$uuid", "$uuid.jpg")
        }

        fun getTownletTempVideoFile(uuid: String): File {
            val tempPath = getTempShareDirectory()
            val dirPath = File("${tempPath}${File.separator}${uuid}")
            if(!dirPath.exists()) {
                dirPath.mkdirs()
            }
            return File("$tempPath${File.separator}$uuid", "$uuid.mp4")
        }


        fun getVideoDirectory(): String {
            val path = getRootDirectory() + SAVE_VIDEO_FOLDER
            val folder = File(path)
            if (!folder.exists()) folder.mkdirs()
            return path
        }

        fun getVideoTownletDirectory(): String {
            // Nested path <root>/townlet/video; mkdirs creates any missing parents as well.
            val path = getRootDirectory() + SAVE_TOWNLET_VIDEO_FOLDER + SAVE_VIDEO_FOLDER
            val folder = File(path)
            if (!folder.exists()) folder.mkdirs()
            return path
        }

        @JvmStatic
        fun isDownloadsDocument(uri: Uri): Boolean {
            return "com.android.providers.downloads.documents" == uri.authority
        }

        @JvmStatic
        fun isExternalStorageDocument(uri: Uri): Boolean {
            return "com.android.externalstorage.documents" == uri.authority
        }

        fun isExternalStorageWritable(): Boolean {
            val state = Environment.getExternalStorageState()
            return Environment.MEDIA_MOUNTED == state
        }

        @JvmStatic
        fun isGooglePhotosUri(uri: Uri): Boolean {
            return "com.google.android.apps.photos.content" == uri.authority
        }

        @JvmStatic
        fun isImageFile(srcFilePath: String): Boolean {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(srcFilePath, options)
            return options.outMimeType != null && options.outWidth > 0 && options.outHeight > 0
        }

        @JvmStatic
        fun isMediaDocument(uri: Uri): Boolean {
            return "com.android.providers.media.documents" == uri.authority
        }

        @JvmStatic
        fun optimizeFileNameForIOS(isImage: Boolean, name: String): String? {
            if (!isImage) return name
            if (TextUtils.isEmpty(name)) return name
            val splitIndex = name.indexOf(".")
            if (splitIndex == -1) return "$name.jpg"
            val extension = name.substring(splitIndex + 1)
            val compatibleExtensions = arrayOf("jpg", "webp", "jpeg", "png")
            val compatibleExtension = if(TextUtils.isEmpty(extension)) "jpg" else {
                val lowerCaseExtension = extension.lowercase()
                if(lowerCaseExtension in compatibleExtensions) lowerCaseExtension else "jpg"
            }
            return "${name.substring(0, splitIndex)}.$compatibleExtension"
        }

        @JvmStatic
        fun saveBitmap(bitmap: Bitmap, path: String) {
            val folderPath = File(path).parent
            confirmFolderExist(folderPath)
            var op: FileOutputStream? = null
            try {
                op = FileOutputStream(path)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, op)
                op.flush()
                op.close()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (op != null) {
                    try {
                        op.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
        }

        fun getUserDrawCacheFolder(): String {
            // The path is <files>/userDraw/<user id>, with default used when no user id is
            // returned, so drawings made without one share a single folder. Any Throwable,
            // including one from AuthManager, gives an empty string.
            return try {
                val file = File(
                    ContextHelper.getContext(this).filesDir,
                    "$USER_DRAW_FOLDER${File.separator}${AuthManager.instance.getCurrentUserId() ?: "default"}"
                )
                if (!file.exists()) file.mkdirs()
                file.absolutePath
            } catch (e: Throwable) {
                ""
            }
        }

        fun getUserDrawWorksCacheFolder(): String {
            // Same layout as getUserDrawCacheFolder, under userDrawWorks, but with no catch, so
            // failures reach the caller.
            val file = File(
                ContextHelper.getContext(this).filesDir,
                "$USER_DRAW_WORKS_FOLDER${File.separator}${AuthManager.instance.getCurrentUserId() ?: "default"}"
            )
            if (!file.exists()) file.mkdirs()
            return file.absolutePath
        }

        fun getUserDrawMapCacheFolder(): String {
            // The user id is read on every call, so a different current user gets a different
            // folder.
            val file = File(
                ContextHelper.getContext(this).filesDir,
                "$USER_DRAW_MAP${File.separator}${AuthManager.instance.getCurrentUserId() ?: "default"}"
            )
            if (!file.exists()) file.mkdirs()
            return file.absolutePath
        }

        fun getUserDrawMapGuideCacheFolder(): String {
            // Map guide files per user under userDrawMapGuide; the default folder is used when no
            // user id is returned.
            val file = File(
                ContextHelper.getContext(this).filesDir,
                "$USER_DRAW_MAP_GUIDE${File.separator}${AuthManager.instance.getCurrentUserId() ?: "default"}"
            )
            if (!file.exists()) file.mkdirs()
            return file.absolutePath
        }

        fun getUserDrawTownletCacheFolder(): String {
            // Townlet drawings per user under userDrawTownlet; the folder is created on demand and
            // its absolute path is returned.
            val file = File(
                ContextHelper.getContext(this).filesDir,
                "$USER_DRAW_TOWNLET${File.separator}${AuthManager.instance.getCurrentUserId() ?: "default"}"
            )
            if (!file.exists()) file.mkdirs()
            return file.absolutePath
        }
    }

}
