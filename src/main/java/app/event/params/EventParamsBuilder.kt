/*
 * Collects an event's name, an optional numeric value and a protobuf Struct of named fields, using
 * chained setters that return this. putAllFields and putString add fields to one shared
 * Struct.Builder, while setFieldsFromMap replaces that builder with one converted from a map.
 * buildFields builds whatever builder is current.
 */
package app.event.params

import app.proto.ProtoConverter
import com.explorestack.protobuf.Struct
import com.explorestack.protobuf.Value

class EventParamsBuilder {
    private var name: String? = null
    private var numericValue: Double? = null
    private var fieldsBuilder: Struct.Builder? = null

    /**
     * Created lazily, so buildFields returns null until a field method is called.
     */
    private fun ensureFieldsBuilder(): Struct.Builder {
        if (this.fieldsBuilder == null) {
            this.fieldsBuilder = Struct.newBuilder()
        }
        return this.fieldsBuilder!!
    }

    fun putAllFields(values: Map<*, *>?): EventParamsBuilder {
        val builder = ensureFieldsBuilder()
        // A null map still creates the builder, so buildFields then returns an empty Struct rather
        // than null.
        if (values != null) {
            for (entry in values.entries) {
                val convertedValue = ProtoConverter.toValue(entry.value)
                // Entries that the converter maps to null are skipped.
                if (convertedValue != null) {
                    // Keys must be Strings, because this cast throws otherwise.
                    builder.putFields(entry.key as String, convertedValue)
                }
            }
        }
        return this
    }

    fun buildFields(): Struct? = this.fieldsBuilder?.build()

    fun getName(): String? {
        return this.name
    }

    fun getNumericValue(): Double? {
        return this.numericValue
    }

    fun putString(key: String, value: String): EventParamsBuilder {
        ensureFieldsBuilder().putFields(key, Value.newBuilder().setStringValue(value).build())
        return this
    }

    fun setFieldsFromMap(map: Map<*, *>?): EventParamsBuilder {
        this.fieldsBuilder = ProtoConverter.toStructBuilder(map)
        return this
    }

    fun setName(name: String?): EventParamsBuilder {
        this.name = name
        return this
    }

    fun setNumericValue(numericValue: Double?): EventParamsBuilder {
        this.numericValue = numericValue
        return this
    }
}
