/*
 * Caption text styles at size 18 with line height 20; both medium entries are identical.
 */
package app.typography

object LabelTextStyles {
	val captionRegular = TextTypography(FontFamily.EFFRA_REGULAR, 18f, 20)
	val captionMedium = TextTypography(FontFamily.EFFRA_MEDIUM, 18f, 20)
	val captionMediumAlt = TextTypography(FontFamily.EFFRA_MEDIUM, 18f, 20)
}
