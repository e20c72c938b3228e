package uk.co.dorvevan.cis.cis.next.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette.
val DeepBlue = Color(0xFF131F34)
val navyPrimary = Color(0xFF1B2B47)

val WarmSand = Color(0xFFC39739)
val Ecru = Color(0xFFE1C789)

// Content card surfaces and the text drawn on them.
val CardWhite = Color(0xFFFFFFFF)
/**
 * Same value as DeepBlue.
 */
val OnCardPrimary = Color(0xFF131F34)
val OnCardMuted = Color(0xFF6B7684)

// Hairline borders on white surfaces.
val CardBorder = Color(0xFFE1E5EA)

// Semantic — errors/warnings only, never decorative.
val errorRed = Color(0xFFD64545)
// Darker error colour for use on white surfaces; the RGB-only value (0xRRGGBB, no alpha
// byte) is exposed for callers that need it in Long form.
const val ERROR_RED_ON_WHITE_RGB = 0xB83232L
/**
 * Same RGB as ERROR_RED_ON_WHITE_RGB with an opaque 0xFF alpha byte added; change the two
 * together.
 */
val ErrorRedOnWhite = Color(0xFFB83232)

// Raw warm-sand RGB and its darker counterpart for use on white surfaces, as RGB-only
// values (0xRRGGBB, no alpha byte).
const val WARM_SAND_RGB = 0xC39739L
const val WARM_SAND_ON_WHITE_RGB = 0x8A6A1FL
/**
 * Opaque form of WARM_SAND_ON_WHITE_RGB; keep the two in step.
 */
val WarmSandOnWhite = Color(0xFF8A6A1F)

// Text on navy backgrounds.
val textOnNavy = Color(0xFFFFFFFF)
val textOnNavyMuted = Color(0xFFAFC0D6)

// Selected choice chips on white cards: the primary accent filled, with its darker on-white
// tone as the border and the primary's on-colour for the text.
val PrimarySelectedFill = WarmSand
val PrimarySelectedBorder = WarmSandOnWhite
val OnPrimary = DeepBlue

// Hairline dividers inside sheets.
val subtleBorder = CardBorder
