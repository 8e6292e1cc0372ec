/*
 * Headline and title text styles, from bold size 36 with line height 40 down to regular size 20
 * with line height 24.
 */
package app.typography

object HeadlineTextStyles {
	val headlineXLarge = TextTypography(FontFamily.EFFRA_BOLD, 36f, 40)
	val headlineLarge = TextTypography(FontFamily.EFFRA_BOLD, 32f, 36)
	val headlineMedium = TextTypography(FontFamily.EFFRA_BOLD, 24f, 28)
	val titleMedium = TextTypography(FontFamily.EFFRA_MEDIUM, 22f, 24)
	val titleRegular = TextTypography(FontFamily.EFFRA_REGULAR, 20f, 24)
}
