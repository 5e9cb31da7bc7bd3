/*
 * Holds eleven named Compose colors: backgrounds, surfaces, a control tone, borders, text tones
 * and grid.
 */
package com.calmeto.app.ui.theme

import androidx.compose.ui.graphics.Color

data class VeilPalette(
  val bg: Color,
  val bgDeep: Color,
  val surface: Color,
  val surfaceStrong: Color,
  val control: Color,
  val border: Color,
  val borderStrong: Color,
  val text: Color,
  val muted: Color,
  val soft: Color,
  val grid: Color,
)
