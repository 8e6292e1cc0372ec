/*
 * A registry of JSON parsers keyed by model class. It is filled once, when the object is first
 * used, and callers look up a class's parser in the map.
 */
package json

import app.soltetix.SolteTixData
import app.soltetix.pagination.Pagination
import kotlin.reflect.KClass

/**
 * The parsers of served JSON, by the model class they make; each part registers its own.
 */
object JsonDeserializers {
    /**
     * A plain mutable HashMap exposed as a Java field; putting a parser for a class that is
     * already present replaces the old one.
     */
    @JvmField
    val jsonDeserializableMap = HashMap<KClass<*>, JsonParser<*>>()

    init {
        jsonDeserializableMap[app.waitingroom.ConnectionConfig::class] = app.waitingroom.ConnectionConfig.Parser
        jsonDeserializableMap[SolteTixData::class] = SolteTixData.Parser
        jsonDeserializableMap[Pagination::class] = Pagination.Parser
        jsonDeserializableMap[com.gardafen.members.sdk.data.PharmacyStore::class] = app.screens.StoreJsonParser
    }
}
