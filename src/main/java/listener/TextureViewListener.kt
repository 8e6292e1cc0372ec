/*
 * A single-method callback that is handed a TextureView once it is created.
 */
package listener

fun interface TextureViewListener {
    fun onTextureViewCreated(view: android.view.TextureView)
}
