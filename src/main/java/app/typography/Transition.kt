/*
 * Screen transition kinds, each tied to its string value and parsed through EnumParser.
 */
package app.typography

import app.enums.EnumParser
import app.ui.StringEnum

enum class Transition(override val string: String) : StringEnum {
	SLIDE("slide"),
	FADE("fade"),
	NONE("none");


	companion object factory : EnumParser<Transition>(Transition::class, true)
}
