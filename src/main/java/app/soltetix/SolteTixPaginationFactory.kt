package app.soltetix

import app.data.Pagination
import app.data.SolteTix
import app.json.JsonDeserializers
import app.json.JsonParser
import app.pagination.DefaultPaginationPresenter
import app.pagination.PaginationPresenter
import app.pagination.PaginationState
import app.screens.FieldListListener
import app.template.DefaultTemplateBuilder
import app.template.TemplateBuilder
import app.ui.getDataValue
import app.ui.logError
import com.gardafen.members.sdk.data.FormScreen
import org.json.JSONObject

object SolteTixPaginationFactory {
	/**
	 * Takes either a ready Pagination or raw JSON. Any other value yields null.
	 */
	private fun parsePagination(screen: FormScreen): Pagination? {
		val value = screen.getDataValue("pagination")
		if (value !is JSONObject) {
			return value as? Pagination
		}
		// Raw JSON goes through the deserializer registered for Pagination
		val deserializers = JsonDeserializers
		// A missing registry entry is logged, not thrown, so parsing falls through to the cast
		// below.
		val parserResult = runCatching {
			deserializers.jsonDeserializableMap[Pagination::class] as JsonParser<Pagination>?
				?: throw IllegalStateException(
					"No [${JsonParser::class.qualifiedName}] found for class ${Pagination::class}. It should be added manually to ${JsonDeserializers::class.simpleName}.jsonDeserializableMap"
				)
		}
		parserResult.exceptionOrNull()?.let { deserializers.logError(it.message) }
		// If no parser is found or parsing gives null, the cast fallback decides the result.
		return parserResult.getOrNull()?.fromJsonOrNull(value) ?: value as? Pagination
	}


	/**
	 * Returns null when the screen has no usable pagination, and no presenter or state is then
	 * created.
	 */
	fun buildPresenter(screen: FormScreen, templateBuilder: TemplateBuilder, delegate: FieldListListener): PaginationPresenter? {
		val pagination = parsePagination(screen) ?: return null
		val paginationState = createPaginationState(screen, pagination)
		return DefaultPaginationPresenter(templateBuilder, pagination, paginationState, delegate)
	}


	private fun createPaginationState(screen: FormScreen, pagination: Pagination): PaginationState {
		return PaginationState(screen, pagination)
	}


	fun createTemplateBuilder(
		solteTix: SolteTix,
		controller: FieldListListener,
		callback: ((JSONObject, JSONObject, Int, Int) -> Unit)?
	): TemplateBuilder {
		return DefaultTemplateBuilder(
			solteTix,
			controller.getSubtitle(),
			controller.getTitle(),
			callback
		)
	}
}
