/*
 * Renders a form screen with an embedded, paged, templated list of fields. When screen data
 * arrives, the templated_list value is parsed and a template builder and pagination presenter are
 * created from it. The fields built for the visible range are then inserted at the template's
 * position before the base class gets the screen. Field actions for paging and item selection are
 * handled here, and a selection copies the item's url_request_data into selectedData. setFields
 * removes the earlier templated fields and views and puts the new fields and their views at the
 * same insertion point.
 */
package app.screens

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.iterator
import json.JsonDeserializers
import json.JsonParser
import app.statehandlers.ErrorListener
import app.statehandlers.StateHandlers
import app.soltetix.SolteTixData
import app.soltetix.SolteTixData.SolteTixPosition
import app.soltetix.builder.TemplateBuilder
import app.soltetix.SolteTixPaginationFactory
import app.soltetix.pagination.DefaultPaginationPresenter
import app.soltetix.pagination.PaginationState
import app.ui.AppUtils
import app.ui.FieldLabels
import app.ui.TdLog
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import com.gardafen.members.sdk.data.PaginationDirection
import form.ViewIds
import org.json.JSONObject
import screens.ScreenController

open class SolteTixController : ScreenController(), FieldListListener {

    // ------------------------------------------------------------------------
    //  Instance Variables
    // ------------------------------------------------------------------------
    protected var templateData: SolteTixData? = null
        private set
    /**
     * Set by loadTemplateData and null until a parsable templated_list arrives; while it is null,
     * paging requests do nothing and the visible range is null.
     */
    protected var templateController: PaginationState? = null
        private set
    /**
     * Builds the template's fields for a range; while it is null, insertTemplateFields inserts
     * nothing.
     */
    private var fieldsProvider: TemplateBuilder? = null

    // ------------------------------------------------------------------------
    //  SDK Types
    // ------------------------------------------------------------------------

    override val screenType = "default"
    /**
     * Also compared with each field's templated_field_type and each view's templated view type tag
     * to find the templated entries to remove.
     */
    override val itemType = "default" // The type in each of [FormScreen.fields].

    // ------------------------------------------------------------------------
    //  Methods
    // ------------------------------------------------------------------------

    private fun addFieldView(parent: ViewGroup, index: Int, field: FormField) {
        // A cached view is reused only while it isn't attached to a window, because an attached
        // view already belongs to a view tree. Otherwise a default view for the field is added at
        // the same index.
        val nativeView = findFieldView(field)
        if (nativeView != null && nativeView.isAttachedToWindow.not()) {
            parent.addView(nativeView, index)
        } else {
            addDefaultFieldView(parent, index, field)
        }
    }

    /**
     * Adds the views of the given fields to the field container, starting at [startIndex]
     */
    private fun addFieldViews(startIndex: Int, fields: List<FormField>) {
        val parent = container ?: return
        // Each field goes to startIndex plus its position, so the views keep the order of the
        // fields.
        fields.forEachIndexed { index, field -> addFieldView(parent, index + startIndex, field) }
    }

    private fun requestPagination(direction: PaginationDirection) {
        // The page only moves when the presenter reports a page in that direction, and only a
        // DefaultPaginationPresenter can move it. The scroll to the top is posted so it runs on a
        // later pass of the UI thread.
        templateController ?: return
        val shouldPushNextPage = when (direction) {
            PaginationDirection.FORWARD -> templateController?.hasNextPage() == true
            PaginationDirection.BACKWARD -> templateController?.hasPreviousPage() == true
        }
        if (shouldPushNextPage) (templateController as? DefaultPaginationPresenter)?.movePage(direction)
        if (shouldPushNextPage) scrollView.post { scrollView.smoothScrollTo(0, 0) }
    }

    /**
     * Insert the items given by [fieldsProvider] using the positional data of `templated_list`
     * @param screen The [FormScreen] whose fields receive the template items
     */
    private fun insertTemplateFields(screen: FormScreen) {
        val insertIndex = findInsertIndex(screen)
        // The range comes from the presenter, so only the visible page's items are built and
        // inserted.
        val range = templateController?.visibleRange()
        screen.fields?.addAll(insertIndex, fieldsProvider?.build(range).orEmpty())
    }

    /**
     * Replaces the selected data with the `url_request_data` found in the field's
     * "templated_field_data_model_key" value.
     */
    private fun applyTemplatedData(field: FormField?) {
        field ?: return
        // The value may be a JSONObject to deserialize or already the model. If there is no model
        // or no url_request_data, selectedData is left untouched. Otherwise it is cleared so it
        // holds only this item's request data.
        val modelValue = field.data["templated_field_data_model_key"]
        val model = parseJson<JSONObject>(modelValue) ?: return
        val urlRequestData = model.optJSONObject("url_request_data") ?: return
        selectedData.clear()
        selectedData["url_request_data"] = urlRequestData
    }

    /**
     * Removes the views of the field container whose templated view type tag matches [itemType].
     */
    private fun removeTemplatedViews() {
        val fieldContainer = container ?: return
        // Removal goes through the iterator so that no child is skipped as the indices shift.
        val iterator = fieldContainer.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // Views whose tag is missing or isn't a String are kept.
            val tag = item.getTag(ViewIds.templatedViewTypeTag)
            val type = tag as? String
            if (type == itemType) {
                iterator.remove()
            }
        }
    }

    private fun loadTemplateData(screenData: FormScreen) {
        val templateValue = AppUtils.getScreenValue(screenData, "templated_list")
        // A missing or unparsable templated_list returns early, so any earlier template data,
        // builder and presenter stay in place.
        val templateData = parseJson<SolteTixData>(templateValue) ?: return

        val templateBuilder = SolteTixPaginationFactory.createTemplateBuilder(
            data = templateData,
            delegate = this,
            converter = ::convert
        )

        this.templateData = templateData
        fieldsProvider = templateBuilder
        templateController =
            SolteTixPaginationFactory.buildPresenter(screenData, templateBuilder, this)
    }

    /**
     * Removes the screen fields whose `templated_field_type` matches [itemType]
     */
    private fun filterTemplatedFields() {
        // Drops fields whose templated_field_type parses to itemType, so a new list doesn't
        // duplicate the fields from before.
        formScreen?.fields?.removeAll {
            val filterValue = it.data["templated_field_type"]
            parseJson<String>(filterValue) == itemType
        }
    }

    private inline fun <reified T : Any> parseJson(value: Any?): T? {
        // Values that aren't a JSONObject are only cast to T. For a JSONObject, the parser
        // registered for T is looked up, and a missing one is logged rather than thrown. Both a
        // missing parser and a failed parse fall back to casting the raw value, which gives null
        // if it isn't a T.
        if (value !is JSONObject) return value as? T
        val deserializer = kotlin.runCatching {
            JsonDeserializers.jsonDeserializableMap[T::class] as JsonParser<T>?
                ?: throw IllegalStateException(
                    "No [${JsonParser::class.simpleName}] found for class ${T::class}. " +
                            "It should be added manually to " +
                            "${JsonDeserializers::class.qualifiedName}.jsonDeserializableMap"
                )
        }
        deserializer.exceptionOrNull()
            ?.let { TdLog.logError(JsonDeserializers, it.message) }
        return deserializer.getOrNull()?.fromJsonOrNull(value) ?: value as? T
    }

    // ------------------------------------------------------------------------
    //  Open Methods
    // ------------------------------------------------------------------------

    override fun setFields(fields: List<FormField>) {
        // The old templated fields and views are removed before any index is computed, so both
        // indices refer to the lists without them.
        this.filterTemplatedFields()
        this.removeTemplatedViews()

        // The field index and the view index are found separately because the container's children
        // are looked up by the field's view, not by the field's position.
        val insertIndex = findInsertIndex(formScreen)
        // After the container's last view when the insertion point has no view in the container.
        val insertViewIndex = findInsertViewIndex(formScreen) ?: container.childCount

        formScreen.fields.addAll(insertIndex, fields)
        addFieldViews(insertViewIndex, fields)
    }

    override fun createStateHandlers(): ErrorListener {
        val provider = createDefaultStateHandlersProvider()

        // The handlers get a function rather than a set, so the views are collected whenever they
        // call it.
        return StateHandlers(provider, ::provideViewsForFieldStateHandler)
    }

    /**
     * Used to extract a correct position to start the template insertion
     */
    protected open fun findInsertIndex(screen: FormScreen): Int =
        templateData?.position?.let { position ->
            screen.fields.indexOfFirst {
                // Example: a position naming field b with alignment BELOW over fields a, b, c
                // gives 1 + 1 = 2, and any other alignment gives 1. With no position, or no field
                // named b, the result is 3, the end of the list.
                it.name == position.fieldName
            }.takeIf { it != -1 }
                ?.plus(1.takeIf { position.alignment == SolteTixPosition.Alignment.BELOW } ?: 0)
        } ?: screen.fields.size // Case: Inconsistent data

    /**
     * Finds the index in the field container of the view found at the template insertion position
     */
    protected open fun findInsertViewIndex(screen: FormScreen): Int? {
        // Looks at the field now at the insertion index, so the new views go before that field's
        // view. If that field has no view, or its view isn't in the container, the result is null.
        val insertIndex = findInsertIndex(screen)
        val field = screen.fields.getOrNull(insertIndex)
        return if (field?.view != null)
            container
                ?.indexOfChild(field.view)
                ?.takeIf { it >= 0 } else null
    }

    override fun onScreenData(screen: FormScreen?) {
        // Template data must be loaded before the fields are inserted, because the insertion needs
        // its position, builder and range. Both happen before the base class gets the screen.
        screen ?: return
        loadTemplateData(screen)
        insertTemplateFields(screen)
        super.onScreenData(screen)
    }

    protected open fun provideViewsForFieldStateHandler(): Set<View> =
        HashSet<View>().apply {
            // A set, so a view found both among the labels and inside a field view appears once.
            // allViews includes each field view and all its descendants.
            this += FieldLabels.collectViews(formScreen.fields)
            this += fieldViews.values.flatMap { it.allViews }
        }

    /**
     * An action with a null value falls through to the base handler.
     */
    override fun handleFieldAction(action: FieldAction?, field: FormField?) = when (action?.value) {
        "onSolteTixItemSelected" -> onTemplatedFieldSelected(field)
        "nextPaginationPage" -> requestPagination(PaginationDirection.FORWARD)
        "previousPaginationPage" -> requestPagination(PaginationDirection.BACKWARD)
        else -> super.handleFieldAction(action, field) // Doesn't relate to this list
    }

    /**
     * Find the [View] that represents a [FormField]
     */
    protected open fun findFieldView(field: FormField): View? =
        fieldViews[field.name]

    /**
     * Passed to the template builder as its converter. It does nothing here, so any use of
     * dataModel, itemField, index or offset comes from a subclass override.
     */
    protected open fun convert(dataModel: JSONObject, itemField: JSONObject, index: Int, offset: Int) {

    }

    /**
     * An override that doesn't call super no longer copies url_request_data into selectedData.
     */
    protected open fun onTemplatedFieldSelected(field: FormField?) {
        applyTemplatedData(field)
    }
}
