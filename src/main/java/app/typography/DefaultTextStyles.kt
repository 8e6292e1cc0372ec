/*
 * Shared body text styles: regular, bold and medium at size 18 with line height 24, plus regular
 * and medium at 15/20.
 */
package app.typography

object DefaultTextStyles {
	val bodyRegular = TextTypography(FontFamily.EFFRA_REGULAR, 18f, 24)
	val bodyBold = TextTypography(FontFamily.EFFRA_BOLD, 18f, 24)
	val bodyMedium = TextTypography(FontFamily.EFFRA_MEDIUM, 18f, 24)
	val smallRegular = TextTypography(FontFamily.EFFRA_REGULAR, 15f, 20)
	val smallMedium = TextTypography(FontFamily.EFFRA_MEDIUM, 15f, 20)
}
