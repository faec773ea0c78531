/*
 * Declares an empty singleton object with no members or behavior.
 */
package com.example.zoushitu.ui.theme

object ThemeTypePlaceholders
