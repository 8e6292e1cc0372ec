/*
 * Looks up a builder by a field's type string in a static registry, filled once when the class
 * initialises, and lets it create the field's view and insert it into a parent at an index. render
 * is the entry point: an unknown type is logged and gives false, and after a successful build a
 * view whose field data has enable_timestamp is handed to TimedEnableView. Attacher holds the
 * shared steps: a clamped addView, the accessibility label, and ConstraintLayout chaining below
 * the previous sibling. The companion's static wrappers expose these steps to Java.
 * renderContainer reuses render for nested fields, so screenController must be set first.
 */
package app.typography

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.TdLog
import app.ui.TimedEnableView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.FormField
import screens.ScreenController

/**
 * Puts the view of each field on its screen: the field's type picks the view.
 */
class FieldRenderer {
    /** Builds the view of one field type into root at index; false when nothing was added. */
    fun interface Builder {
        /**
         * Its result becomes render's result; render then reads field.view, so a builder that
         * leaves it null also skips the enable_timestamp step.
         */
        fun build(context: ActivityBase, root: ViewGroup, index: Int, field: FormField, controller: ScreenController): Boolean
    }

    /** The screen whose container fields renderContainer puts into their container's view. */
    var screenController: ScreenController? = null

    /** Renders a container field's own fields, in order, into the container's view. */
    fun renderContainer(layout: ViewGroup, field: FormField, containerFields: List<FormField>?) {
        // With no controller set, nothing is rendered, because render needs one.
        val controller = screenController ?: return
        // Each child goes at the current child count, so the fields keep list order; the layout's
        // context must be an ActivityBase or the cast throws ClassCastException.
        containerFields?.forEach { render(layout.context as ActivityBase, layout, layout.childCount, it, controller) }
    }

    /** Puts a field's view into its parent and lays it out there. */
    class Attacher {
        /** Adds view to root at index, or at the end when index is past the last child. */
        fun attach(view: View, root: ViewGroup, index: Int) {
            // Inside 0..childCount the view goes before the child at index; anything else appends.
            // With 3 children, indexes 3, 7 and -1 all add at position 3.
            root.addView(view, if (index < 0 || index > root.childCount) root.childCount else index)
        }

        /**
         * Alias of attach(view, root, index), as are insert and attachTo below.
         */
        fun attachView(view: View, root: ViewGroup, index: Int) = attach(view, root, index)

        fun insert(view: View, root: ViewGroup, index: Int) = attach(view, root, index)

        fun attachTo(view: View, root: ViewGroup, index: Int) = attach(view, root, index)

        /**
         * Alias of attachField(context, field): accessibility label, then constraints.
         */
        fun bind(context: Context, field: FormField) = attachField(context, field)

        /** In a ConstraintLayout: the field's view spans the parent's width below the view before it. */
        fun applyConstraints(context: Context, field: FormField) {
            // Does nothing until the field's view already sits in a ConstraintLayout, so it must
            // run after the view is added.
            val view = field.view ?: return
            val parent = view.parent as? ConstraintLayout ?: return
            // Constraints refer to ids, so a view without one gets a generated id.
            if (view.id == View.NO_ID) view.id = View.generateViewId()
            val params = view.layoutParams as? ConstraintLayout.LayoutParams
                ?: ConstraintLayout.LayoutParams(view.layoutParams ?: ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The sibling just before the view is the one it is chained below; at position 0 the
            // view is pinned to the parent's top.
            val previous = parent.indexOfChild(view) - 1
            if (previous >= 0) {
                val above = parent.getChildAt(previous)
                // That sibling may have no id either; it gets one here so topToBottom can name it.
                if (above.id == View.NO_ID) above.id = View.generateViewId()
                params.topToBottom = above.id
            } else {
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            }
            // Pinned to both parent edges: a 0 width fills the parent, while a fixed or wrap width
            // is centred.
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            // Assigning the params back makes the parent lay the view out again with them.
            view.layoutParams = params
        }

        /**
         * Alias of applyConstraints.
         */
        fun applyConstraintStyle(context: Context, field: FormField) = applyConstraints(context, field)

        /** Puts a field's view at index in root and makes it the field's view; true once it is there. */
        fun attach(context: Context, root: ViewGroup, index: Int, view: View, field: FormField): Boolean {
            // The field's view is set before insertion, so it names view even if addView throws
            // because view already has another parent.
            field.view = view
            attach(view, root, index)
            // True only when the view's parent is now exactly root.
            return view.parent === root
        }

        /**
         * attachField and addField are aliases of this five-argument attach.
         */
        fun attachField(context: Context, root: ViewGroup, index: Int, view: View, field: FormField) =
            attach(context, root, index, view, field)

        fun addField(context: Context, root: ViewGroup, index: Int, view: View, field: FormField) =
            attach(context, root, index, view, field)

        /** Ends the attaching of a field whose view is in place: its accessibility label and constraints. */
        fun attachField(context: Context, field: FormField) {
            // Both steps read field.view, so with no view set neither changes anything.
            bindAccessibility(context, field)
            applyConstraints(context, field)
        }

        /**
         * afterAttach and detach both run the same two steps as attachField(context, field).
         */
        fun afterAttach(context: Context, field: FormField) = attachField(context, field)

        fun detach(context: Context, field: FormField) = attachField(context, field)

        /** The field's accessibility label, when it has one, is read for its view. */
        fun bindAccessibility(context: Context, field: FormField) {
            val label = field.accessibilityLabel
            // A null or empty label leaves any contentDescription the view already has.
            if (!label.isNullOrEmpty()) field.view?.contentDescription = label
        }
    }

    companion object {
        /**
         * Keyed by field.type; a later register for the same key replaces the builder. It is
         * filled by the init block below when the FieldRenderer class is first initialised.
         */
        private val builders = HashMap<String, Builder>()

        @JvmField
        val attacher = Attacher()

        // The field types: each type name (the view's TYPE/typeName, else its class name) and its builder.
        init {
            // Containers
            register("ui.fields.FieldLayout") { context, root, index, field, controller ->
                ui.fields.FieldLayout.attach(context, root, field, index, controller)
            }
            // FieldLayout.create gets its own FieldRenderer whose screenController is this
            // controller, which renderContainer needs before it renders anything.
            register("FieldLayout") { context, root, index, field, controller ->
                FieldLayout.create(context, root, field, index, FieldRenderer().also { it.screenController = controller })
            }
            // Missing text or details become empty strings; details is whatever the data value's
            // toString gives.
            register("ExpandableRow") { context, root, index, field, _ ->
                field.view = com.gardafen.members.sdk.views.rows.ExpandableRow(context, messages.RowData(field.title, field.text ?: "", field.data["details"]?.toString() ?: ""))
                // Like the other builders that construct a view here, it sets field.view, inserts
                // it at index and reports true.
                attacher.attach(field.view, root, index)
                true
            }
            register("BaselineImageView") { context, root, index, field, _ ->
                // The field's image (ItemViews.createItemView) pulls its row up by half its height.
                val image = app.ui.ItemViews.createItemView(context, field)
                // With no item view, nothing is added and false is returned, so render reports the
                // field as not shown.
                if (image != null) {
                    // The image is wrapped in a LinearLayout, and that wrapper becomes the field's
                    // view.
                    field.view = android.widget.LinearLayout(context).apply { addView(image) }
                    attacher.attach(field.view, root, index)
                }
                image != null
            }
            register("PlaceholderView") { context, root, index, field, _ ->
                field.view = com.gardafen.members.sdk.views.PlaceholderView(context)
                attacher.attach(field.view, root, index)
                true
            }
            // From here most builders hand over to a view class's factory and return its Boolean
            // unchanged.
            register("TextFieldView") { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.TextFieldView.create(context, root, field, index)
            }
            // Some keys come from constants of the view classes, so the type string is whatever
            // those constants hold.
            register(com.gardafen.members.sdk.views.WebFieldView.viewName) { context, root, index, field, controller ->
                com.gardafen.members.sdk.views.WebFieldView.create(context, root, field, index, controller)
            }
            register("TdFormField") { context, root, index, field, controller ->
                com.gardafen.members.sdk.views.TdFormField.attachTo(context, root, field, index, controller)
            }
            register("ImageFieldView") { context, root, index, field, controller ->
                com.gardafen.members.sdk.views.ImageFieldView.createAndAttach(context, root, field, index, controller)
            }
            // An image on the app's server (PhotoUploadScreen's icon of a file that is no image): its path is resolved against the server.
            register("webImage") { context, root, index, field, controller ->
                field.image = field.image?.let { api.ApiClient.resolveUrl(it) }
                // field.image was rewritten in place just before, so the field keeps the resolved
                // path afterwards; a null image stays null.
                com.gardafen.members.sdk.views.ImageFieldView.createAndAttach(context, root, field, index, controller)
            }
            register("SegmentedControlView") { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.SegmentedControlView.create(context, root, field, index)
            }
            // Factories that take a MainActivity need the rendering activity to be one; any other
            // ActivityBase makes the cast throw.
            register(com.gardafen.members.sdk.views.YesNoFieldView.typeName) { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.YesNoFieldView.create(context as com.gardafen.members.sdk.MainActivity, root, field, index)
            }
            register(com.gardafen.members.sdk.views.SwitchCellView.cellTag) { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.SwitchCellView.create(context as com.gardafen.members.sdk.MainActivity, root, field, index)
            }
            register("PhotoView") { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.PhotoView.create(context, root, field, index)
            }
            register(com.gardafen.members.sdk.views.MenuButtonView.typeName) { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.MenuButtonView.create(context, root, field, index)
            }
            // keep makes sure field.view is set when the factory added a view without recording
            // it.
            register(com.gardafen.members.sdk.views.TabBarView.typeName) { context, root, index, field, controller ->
                keep(root, index, field, com.gardafen.members.sdk.views.TabBarView.create(context, root, field, index, controller))
            }
            register(form.SurveyWithButtonsView.getTypeName()) { context, root, index, field, controller ->
                form.SurveyWithButtonsView.attachTo(context, root, field, index, controller)
            }
            register(com.gardafen.members.sdk.views.PhotoTakerView.typeName) { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.PhotoTakerView.create(context, root, field, index)
            }
            register(com.gardafen.members.sdk.views.SliderField.TYPE_NAME) { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.SliderField.addToGroup(context, root, field, index)
            }
            register("SwipePagerView") { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.SwipePagerView.create(context, root, field, index)
            }
            // Views of the start-up screen
            register("TDTextView") { context, root, index, field, _ ->
                field.view = com.gardafen.members.sdk.views.TDTextView(context, null).apply { text = field.title }
                attacher.attach(field.view, root, index)
                // The "text" type below reuses this builder through getValue, so TDTextView must
                // be registered first or getValue throws NoSuchElementException.
                true
            }
            // A plain "text" field (BiometricsScreen's hint) shows its title
            register("text", builders.getValue("TDTextView"))
            register("SpinnerField") { context, root, index, field, _ ->
                field.view = com.gardafen.members.sdk.views.SpinnerField(context)
                attacher.attach(field.view, root, index)
                true
            }
            register("RetryButton") { context, root, index, field, controller ->
                field.view = com.gardafen.members.sdk.views.RetryButton(context).apply {
                    setField(field)
                    text = field.title
                    // The listener is read at each tap, so one set after rendering still applies;
                    // with none, a tap does nothing.
                    setOnClickListener { field.clickActionListener?.onClick(field) }
                }
                attacher.attach(field.view, root, index)
                true
            }
            // Field views
            register(com.gardafen.members.sdk.views.DividerView.typeName) { context, root, index, field, _ ->
                keep(root, index, field, com.gardafen.members.sdk.views.DividerView.create(context, root, field, index))
            }
            register(com.gardafen.members.sdk.views.FormBulletView.bulletType) { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.FormBulletView.render(context, root, field, index)
            }
            register(com.gardafen.members.sdk.views.AnimatedDotsView.DecorationType.ANIMATED_DOTS.key) { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.AnimatedDotsView.createAndAttach(context, root, field, index)
            }
            register("AvatarFieldView") { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.AvatarFieldView.attach(context, root, field, index)
            }
            register(com.gardafen.members.sdk.views.CheckboxFieldView.cellTypeName) { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.CheckboxFieldView.create(context as com.gardafen.members.sdk.MainActivity, root, field, index)
            }
            register("ClickableFieldView") { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.ClickableFieldView.createAndAttach(context, root, field, index)
            }
            register(com.gardafen.members.sdk.views.CarouselView.getCarouselTag()) { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.CarouselView.show(context, root, field, index)
            }
            register(com.gardafen.members.sdk.views.FamilyHistoryFieldView.TYPE_NAME) { context, root, index, field, controller ->
                com.gardafen.members.sdk.views.FamilyHistoryFieldView.addTo(context as com.gardafen.members.sdk.MainActivity, root, field, index, controller)
            }
            register(com.gardafen.members.sdk.views.FormFieldView.LABEL_TYPE) { context, root, index, field, controller ->
                com.gardafen.members.sdk.views.FormFieldView.create(context, root, field, index, controller)
            }
            register(com.gardafen.members.sdk.views.FooterIconButton.TYPE_NAME) { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.FooterIconButton.addToGroup(context, root, field, index)
            }
            register(com.gardafen.members.sdk.views.ButtonFieldView.typeName) { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.ButtonFieldView.addToLayout(context as com.gardafen.members.sdk.MainActivity, root, field, index)
            }
            register(com.gardafen.members.sdk.views.FormTextFieldView.viewType) { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.FormTextFieldView.create(context, root, field, index)
            }
            register(com.gardafen.members.sdk.views.CheckboxGroupView.containerTag) { context, root, index, field, controller ->
                com.gardafen.members.sdk.views.CheckboxGroupView.create(context as com.gardafen.members.sdk.MainActivity, root, field, index, controller)
            }
            register(com.gardafen.members.sdk.views.CarouselFieldView.getCarouselTag()) { context, root, index, field, controller ->
                com.gardafen.members.sdk.views.CarouselFieldView.createAndAttach(context, root, field, index, FieldRenderer().also { it.screenController = controller })
            }
            // Views no field view makes: a tick that draws itself in, a bullet list of the field's options
            register("AnimatedCheckView") { context, root, index, field, _ ->
                com.gardafen.members.sdk.views.AnimatedCheckView(context).also { field.view = it; attacher.attach(it, root, index) }.startAnimation()
                // True even when the index was out of range, since attach then appends.
                true
            }
            register("BulletItemView") { context, root, index, field, controller ->
                field.view = android.widget.LinearLayout(context).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    // One BulletItemView per option, in option order, stacked vertically; with no
                    // options an empty container is still added.
                    field.options.forEach { addView(com.gardafen.members.sdk.views.BulletItemView(context, it, controller)) }
                }
                attacher.attach(field.view, root, index)
                true
            }
            // Chat: the bubbles of a chat screen, the user's own text, quick answers
            for (type in listOf("chatBubble", com.gardafen.members.sdk.views.ChatField.TYPE_TEXT_OPTION)) {
                // Both chat types use the same ChatField builder; the five-argument attach sets
                // field.view and reports whether the view landed in root.
                register(type) { context, root, index, field, _ ->
                    attacher.attach(context, root, index, com.gardafen.members.sdk.views.ChatField(context, field), field)
                }
            }
            register("OptionField") { context, root, index, field, controller ->
                attacher.attach(context, root, index, com.gardafen.members.sdk.views.OptionField(context, field, controller), field)
            }
            // Appointment times
            register(com.gardafen.members.sdk.views.DateTimePickerView.TYPE) { context, root, index, field, controller ->
                com.gardafen.members.sdk.views.DateTimePickerView.create(context, root, field, index, controller)
            }
            // Photo picker
            register("PhotoPickerFieldView") { context, root, index, field, controller ->
                com.gardafen.members.sdk.views.PhotoPickerFieldView.attach(context as com.gardafen.members.sdk.MainActivity, root, field, index, controller)
            }
        }

        @JvmStatic
        fun attachTo(view: View, root: ViewGroup, index: Int) = attacher.attach(view, root, index)

        /**
         * Runs applyConstraints through its alias applyConstraintStyle.
         */
        @JvmStatic
        fun applyStyle(context: Context, field: FormField) = attacher.applyConstraintStyle(context, field)

        /**
         * Forwards to the five-argument Attacher.attach, returning whether the view's parent is
         * root.
         */
        @JvmStatic
        fun attach(context: Context, root: ViewGroup, index: Int, view: View, field: FormField) =
            attacher.attach(context, root, index, view, field)

        /** In a ConstraintLayout: the field's view is laid out like the others and kept above the bottom edge (the keyboard). */
        @JvmStatic
        fun attachBottomToKeyboard(context: Context, field: FormField) {
            // The shared constraints come first; bottomToBottom is added only when the view's
            // params are ConstraintLayout ones.
            attacher.applyConstraints(context, field)
            (field.view?.layoutParams as? ConstraintLayout.LayoutParams)?.let {
                // With top and bottom both set, the view is placed between the view above and the
                // parent's bottom edge.
                it.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                field.view?.layoutParams = it
            }
        }

        @JvmStatic
        fun bind(context: Context, field: FormField) = attacher.attachField(context, field)

        /** For a view that does not write itself into its field: the view just put at index in root. */
        private fun keep(root: ViewGroup, index: Int, field: FormField, added: Boolean): Boolean {
            // Runs only after a reported success, with field.view still null and root non-empty.
            // The child at index, clamped to 0..childCount-1, is taken: with 4 children and index
            // 9 that is child 3, the position an append would have used.
            if (added && field.view == null && root.childCount > 0) {
                field.view = root.getChildAt(index.coerceIn(0, root.childCount - 1))
            }
            return added
        }

        /**
         * Another entry name for the same five-argument attach.
         */
        @JvmStatic
        fun addField(context: Context, root: ViewGroup, index: Int, view: View, field: FormField) =
            attacher.addField(context, root, index, view, field)

        /**
         * Same as Attacher.applyConstraints.
         */
        @JvmStatic
        fun applyConstraints(context: Context, field: FormField) = attacher.applyConstraints(context, field)

        /** Once a field's view is in place: its accessibility label and, in a ConstraintLayout, its constraints. */
        @JvmStatic
        fun notifyAttached(context: Context, field: FormField) {
            // The same two steps as Attacher.attachField(context, field), in the same order.
            attacher.bindAccessibility(context, field)
            attacher.applyConstraints(context, field)
        }

        @JvmStatic
        fun register(type: String, builder: Builder) {
            // Overwrites any builder already registered for the type, so a call after loading
            // replaces a built-in one.
            builders[type] = builder
        }

        @JvmStatic
        fun render(context: ActivityBase, root: ViewGroup, index: Int, field: FormField, controller: ScreenController): Boolean {
            // The exact type string is the key; a null or unregistered type finds no builder.
            val builder = builders[field.type]
            if (builder == null) {
                // An unknown type is logged and root is left untouched.
                TdLog.logError(FieldRenderer::class.java, "no view for field type: " + field.type)
                return false
            }
            val built = builder.build(context, root, index, field, controller)
            // A field that names a time to turn on ("enable_timestamp") waits for it.
            val view = field.view
            // The timed enable applies only after a successful build that left a view; field.data
            // is turned into a new JSONObject for TimedEnableView.
            if (built && view != null && field.data.containsKey("enable_timestamp")) {
                TimedEnableView(view, org.json.JSONObject(field.data))
            }
            return built
        }
    }
}
