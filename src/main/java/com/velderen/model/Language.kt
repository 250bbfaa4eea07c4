package com.velderen.model

/** A language of api/language-type; is_selected marks the one chosen on the language screen. */
class Language(var id: Int? = null, var name: String? = null, var is_selected: Boolean = false)
