/*
 * Holds one track's title, duration and file Uri, set through chainable calls that return the same
 * object. Equality and hashing cover all three fields, and the object is written to and rebuilt
 * from a Parcel in one fixed field order.
 */
package com.evrarel.pixelworld.music.bean

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class MusicItem: Parcelable {

    private var title: String? = null

    private var duration: Long = 0

    private var fileUri: Uri? = null


    /**
     * Each one-argument call stores its value and returns this, so calls chain, as in
     * MusicItem().title(t).duration(d).
     */
    fun title(title: String): MusicItem {
        this.title = title
        return this
    }

    fun title(): String? {
        return title
    }

    fun duration(duration: Long): MusicItem {
        this.duration = duration
        return this
    }

    fun duration(): Long {
        return duration
    }

    fun fileUri(fileUri: Uri): MusicItem {
        this.fileUri = fileUri
        return this
    }

    fun fileUri(): Uri? {
        return fileUri
    }

    override fun toString(): String {
        return "MusicItem{" +
                "title='" + title + '\''.toString() +
                ", duration=" + duration +
                ", fileUri=" + fileUri +
                '}'.toString()
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }
        if (o == null || javaClass != o.javaClass) {
            return false
        }
        val musicItem = o as MusicItem
        if (duration != musicItem.duration) {
            return false
        }
        return if (title != musicItem.title) {
            false
        } else fileUri == musicItem.fileUri
    }

    override fun hashCode(): Int {
        var result = if (title != null) title!!.hashCode() else 0
        // Folds the Long's high 32 bits into the low ones before truncating: duration 4294967297
        // (2^32+1) gives 4294967297 xor 1 = 2^32, whose low 32 bits are 0.
        result = 31 * result + (duration xor duration.ushr(32)).toInt()
        result = 31 * result + if (fileUri != null) fileUri!!.hashCode() else 0
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes title, then duration, then fileUri; the Parcel constructor reads them back in this
     * same order, so the two must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.title)
        dest.writeLong(this.duration)
        dest.writeParcelable(this.fileUri, 0)
    }

    constructor() {}

    protected constructor(`in`: Parcel) {
        this.title = `in`.readString()
        this.duration = `in`.readLong()
        this.fileUri = `in`.readParcelable<Parcelable>(Uri::class.java.classLoader) as Uri?
    }

    /**
     * Named CREATOR so the class exposes the static CREATOR field that Parcel uses to rebuild
     * instances; newArray returns a null-filled array of the given size.
     */
    companion object CREATOR : Parcelable.Creator<MusicItem> {

        override fun createFromParcel(parcel: Parcel): MusicItem {
            return MusicItem(parcel)
        }

        override fun newArray(size: Int): Array<MusicItem?> {
            return arrayOfNulls(size)
        }
    }
}
