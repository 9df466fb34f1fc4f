package com.selsavel.voltenetwork.ui.theme

import androidx.compose.ui.graphics.Color

// Dark indigo backdrop with light text; the accents are light enough for the theme's dark
// button text and differ in hue or lightness so that each brand card keeps its own.
val indigoBackground = Color(0xFF1E1B4B)
val cardSurface = Color(0xFF2A2766)
val cardBorder = Color(0xFF4338CA)
val glassSurface = Color(0x1AFFFFFF)
val textPrimary = Color(0xFFF8FAFC)
val textSecondary = Color(0xFFC7D2FE)
val tealPrimary = Color(0xFF2DD4BF)
val tealVariant = Color(0xFF99F6E4)
val cyanAccent = Color(0xFF38BDF8)
val orangeWarning = Color(0xFFFB923C)
