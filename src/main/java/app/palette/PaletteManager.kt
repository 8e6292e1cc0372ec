package app.palette

import app.ui.AppLog
import app.ui.AppUtils
import com.gardafen.members.sdk.data.FormScreen
import org.json.JSONObject
import json.JsonParser
import json.JsonDeserializers as JsonRegistry
import datasource.PaletteDataSource
import parser.PaletteParser
import theme.Palette

/**
 * This class is responsible for:
 *   - provide Palette collection to the app.
 *   - resolve a Palette from:
 *       - screen palette
 *       - header palette
 *       - footer palette
 *       - paletteId
 */
object PaletteManager {

    private val palettes: MutableMap<String, Palette> = mutableMapOf()

    /**
     * Palette parser
     */
    private val parser = PaletteParser()

    /**
     * Source and provider of Palette
     */
    private lateinit var paletteDataSource: PaletteDataSource

    /**
     * Check whether the PaletteDataSource called paletteDataSource is initialized or not.
     */
    @JvmStatic
    fun isInitialized(): Boolean = ::paletteDataSource.isInitialized

    /**
     * Initialize the PaletteDataSource then reload the palette collection
     */
    @JvmStatic
    fun init(paletteDataSource: PaletteDataSource) {
        // A second call is ignored, so the first data source stays in use for the life of the
        // process.
        if (isInitialized()) return
        this.paletteDataSource = paletteDataSource
        reloadPalettes()
    }

    /**
     * Reload the palette collection after updating the palette collection in the
     * PaletteDataSource (which is the data source of the palette collection)
     */
    private fun reloadPalettes(): Unit {
        // The cache is cleared before refilling, so palettes removed from the data source also
        // disappear here. If two palettes share an id, the later one in getAll() wins.
        palettes.clear()

        val newPalettes: List<Pair<String, Palette>> =
            paletteDataSource.getAll().map { it.paletteId to it }

        palettes.putAll(newPalettes)
    }

    /**
     * - Parse the palette info with the help of PaletteParser
     * - Update the PaletteDataSource with the parsed palettes collection
     * - Reload all the palettes (from the PaletteDataSource) and update the object cache
     */
    private fun applyPalettes(palettesJson: JSONObject): Unit {
        // Every caller of this method needs init() to have run first. Otherwise the lateinit data
        // source throws on first access.
        val newPalettes: Collection<Palette> = parser.parse(palettesJson)
        // The data source is updated before the reload, so the cache is always rebuilt from the
        // stored state rather than from the parsed list.
        paletteDataSource.update(newPalettes)
        reloadPalettes()
    }

    /**
     * - Return the Palette corresponding to a paletteId from the cached palette map
     */
    @JvmStatic
    fun getPalette(paletteId: String): Palette {
        val palette: Palette? = palettes[paletteId]
        if (palette == null) {
            AppLog.logInfo(
                obj = this,
                message = "No palette found with id=[$paletteId]. Available ids=${palettes.keys}"
            )
        }
        // An unknown id never fails. It is logged and resolves to Palette.DEFAULT.
        return palette ?: Palette.DEFAULT
    }

    /**
     * Get the palette info from input formScreen, then resolve the [Palette]
     */
    private fun resolvePalette(formScreen: FormScreen, panelKey: String): Palette {
        var paletteInfo: JSONObject? = null
        val paletteInfoObject: Any? =
            AppUtils.getScreenValue(formScreen, "paletteInfo")

        if (paletteInfoObject is JSONObject) {
            // Look up the JSONObject parser registered in JsonRegistry
            val result: Result<JsonParser<JSONObject>> = runCatching {
                // If the registry has no parser, the exception is caught, logged below, and the
                // raw paletteInfo object is used instead.
                @Suppress("UNCHECKED_CAST")
                JsonRegistry.jsonDeserializableMap[JSONObject::class] as JsonParser<JSONObject>?
                    ?: throw IllegalStateException(
                        "No [${JsonParser::class.simpleName}] found for class ${JSONObject::class}. " +
                            "It should be added manually to ${JsonRegistry::class.qualifiedName}.jsonDeserializableMap"
                    )
            }
            result.exceptionOrNull()?.let { error ->
                AppLog.logError(JsonRegistry, error.message)
            }
            val parser: JsonParser<JSONObject>? = result.getOrNull()
            // The raw object is used when the parser is missing or returns null.
            paletteInfo = parser?.fromJsonOrNull(paletteInfoObject) ?: paletteInfoObject
        }

        // A missing paletteInfo or a missing panel key gives the empty id. This goes through the
        // same lookup and default fallback.
        val paletteId = paletteInfo?.optString(panelKey) ?: ""
        return getPalette(paletteId)
    }

    /**
     * - Load the Palettes from the formScreen root (through "palettes")
     * - it only applies the "Palettes" when the root is a [JSONObject]; the registered
     *   [JsonParser] is used to convert it, falling back to the root itself
     */
    fun loadScreenPalettes(formScreen: FormScreen): Unit {
        var palettesJson: JSONObject? = null
        val palettesObject: Any? =
            AppUtils.getScreenValue(formScreen, "palettes")
        if (palettesObject is JSONObject) {
            /**
             * - Attempt to get [JsonParser] via the [JsonRegistry.jsonDeserializableMap]
             *     and store into [Result] type
             */
            val result: Result<JsonParser<JSONObject>> = runCatching {
                // This uses the same registry lookup as resolvePalette. A missing parser is logged
                // and the raw "palettes" object is used.
                @Suppress("UNCHECKED_CAST")
                JsonRegistry.jsonDeserializableMap[JSONObject::class] as JsonParser<JSONObject>?
                    ?: throw IllegalStateException(
                        "No [${JsonParser::class.simpleName}] found for class ${JSONObject::class}. " +
                            "It should be added manually to ${JsonRegistry::class.qualifiedName}.jsonDeserializableMap"
                    )
            }
            result.exceptionOrNull()?.let { AppLog.logError(JsonRegistry, it.message) }

            /**
             * - convert the given palettes root to a new instance of JSONObject
             */
            palettesJson = result.getOrNull()?.fromJsonOrNull(palettesObject) ?: palettesObject
        }

        // Nothing is applied unless "palettes" is a JSONObject, so the existing palettes stay in
        // place.
        palettesJson ?: return
        applyPalettes(palettesJson)
    }

    /**
     * Get the "Palettes" root, then parse that and update the PaletteDataSource with the newly
     * parsed "palettes" collection
     */
    fun loadFromSettings(settings: JSONObject): Unit {
        // If the settings have no "palettes" object, this does nothing and the current palettes
        // are kept.
        val paletteJson: JSONObject = settings.optJSONObject("palettes") ?: return
        applyPalettes(paletteJson)
    }

    /**
     * - Extract the footer palette from the input formScreen if any
     */
    fun getFooterPalette(formScreen: FormScreen): Palette {
        return resolvePalette(formScreen, "footer")
    }

    /**
     * - Extract the header palette from the input formScreen if any
     */
    fun getHeaderPalette(formScreen: FormScreen): Palette {
        return resolvePalette(formScreen, "header")
    }

    /**
     * - Extract the screen palette from the input formScreen if any
     */
    fun getScreenPalette(formScreen: FormScreen): Palette {
        return resolvePalette(formScreen, "screen")
    }

}
