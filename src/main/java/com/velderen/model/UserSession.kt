package com.velderen.model

/** A user-defined session's entry in the training list. */
class UserSession(var isTitle: Boolean = false, var title: String = "")
