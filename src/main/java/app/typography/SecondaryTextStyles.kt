/*
 * Button text styles at size 18 with line height 20; both medium entries are identical.
 */
package app.typography

object SecondaryTextStyles {
	val buttonBold = TextTypography(FontFamily.EFFRA_BOLD, 18f, 20)
	val buttonMedium = TextTypography(FontFamily.EFFRA_MEDIUM, 18f, 20)
	val buttonMediumAlt = TextTypography(FontFamily.EFFRA_MEDIUM, 18f, 20)
}
