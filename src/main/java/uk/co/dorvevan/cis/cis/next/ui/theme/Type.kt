package uk.co.dorvevan.cis.cis.next.ui.theme

import androidx.compose.material3.Typography

// Material3's type scale; screens set their own sizes and weights where they differ.
val CisPatrolTypography = Typography()
