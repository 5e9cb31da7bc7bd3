/*
 * Maps a route to one of four known region keys and builds a Russian display label: flag plus
 * country, then any leftover title text.
 */
package com.calmeto.app.data

fun VpnRoute.displayRegion(): String {
  val raw = region.lowercase()
  // A known region field wins; otherwise the title is matched in English or Russian.
  if (raw in setOf("moscow", "finland", "germany", "reserve")) return raw

  return when {
    title.contains("Moscow", ignoreCase = true) || title.contains("Моск", ignoreCase = true) -> "moscow"
    title.contains("Finland", ignoreCase = true) || title.contains("Финлян", ignoreCase = true) -> "finland"
    title.contains("Germany", ignoreCase = true) || title.contains("Герман", ignoreCase = true) -> "germany"
    else -> raw
  }
}

fun VpnRoute.countryDisplayName(): String {
  val flag = when (displayRegion()) {
    "moscow" -> "🇷🇺 Москва"
    "finland" -> "🇫🇮 Финляндия"
    "germany" -> "🇩🇪 Германия"
    "reserve" -> "🌐 Резерв"
    else -> return title.ifBlank { "Маршрут" }
  }

  // For example, the title "🇩🇪 Germany · Fast" loses its leading symbols and country name, leaving
  // "Fast", so the label reads "🇩🇪 Германия · Fast".
  val suffix = title
    .replace(Regex("^[^\\p{L}\\p{N}]+"), "")
    .replace(Regex("""(?i)\b(Moscow|Finland|Germany|Москва|Финляндия|Германия)\b"""), "")
    .replace(Regex("""(?i)^РЕЗЕРВ(?=\s|$)"""), "")
    .replace(Regex("""\s+"""), " ")
    .trim(' ', '·', '|', '-', '→')

  return if (suffix.isBlank()) flag else "$flag · $suffix"
}
