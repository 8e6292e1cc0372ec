/*
 * Builds pagination support for a templated list screen from its "pagination" config. The config
 * is turned into a Pagination: values that are already typed are cast, and raw JSON goes through a
 * registered deserializer. A PaginationState is then made from the screen and that pagination.
 * Both go, with the template builder and the listener, into a DefaultPaginationPresenter.
 */
package app.soltetix

import app.screens.FieldListListener
import app.soltetix.builder.DefaultTemplateBuilder
import app.soltetix.builder.TemplateBuilder
import app.soltetix.pagination.DefaultPaginationPresenter
import app.soltetix.pagination.Pagination
import app.soltetix.pagination.PaginationState
import app.ui.AppUtils
import json.JsonDeserializers
import json.JsonParser
import app.ui.logError
import com.gardafen.members.sdk.data.FormScreen
import org.json.JSONObject

object SolteTixPaginationFactory {
	private fun parsePagination(screen: FormScreen): Pagination? {
		val value = AppUtils.getScreenConfig(screen, "pagination")
		// Non-JSON values are only cast, so anything that is not a Pagination, including null,
		// yields null.
		if (value !is JSONObject) {
			return value as? Pagination
		}
		// Raw JSON goes through the deserializer registered for Pagination
		// A missing registry entry is logged, not thrown, so parsing falls through to the cast
		// below.
		val parserResult = runCatching {
			JsonDeserializers.jsonDeserializableMap[Pagination::class] as JsonParser<Pagination>?
				?: throw IllegalStateException(
					"No [${JsonParser::class.qualifiedName}] found for class ${Pagination::class}. It should be added manually to ${JsonDeserializers::class.simpleName}.jsonDeserializableMap"
				)
		}
		parserResult.exceptionOrNull()?.let { JsonDeserializers.logError(it.message) }
		return parserResult.getOrNull()?.fromJsonOrNull(value) ?: value as? Pagination
	}


	/**
	 * Returns null when no Pagination could be obtained, so callers must handle a screen without
	 * pagination.
	 */
	fun buildPresenter(screen: FormScreen, templateBuilder: TemplateBuilder, delegate: FieldListListener): PaginationState? {
		val pagination = parsePagination(screen) ?: return null
		val paginationState = createPaginationState(screen, pagination)
		return DefaultPaginationPresenter(templateBuilder, pagination, paginationState, delegate)
	}


	private fun createPaginationState(screen: FormScreen, pagination: Pagination): PaginationState {
		return PaginationState(screen, pagination)
	}


	/**
	 * The builder gets the listener's item and screen types, and the optional converter is passed
	 * straight through.
	 */
	fun createTemplateBuilder(
		data: SolteTixData,
		delegate: FieldListListener,
		converter: ((JSONObject, JSONObject, Int, Int) -> Unit)?
	): TemplateBuilder {
		return DefaultTemplateBuilder(
			data,
			delegate.itemType,
			delegate.screenType,
			converter
		)
	}
}
