package com.alvalix.sundry_food_clock.ui.registration

import java.util.Objects

/**
 * toString returns only the label, so adapters that print items show the text and not the tag.
 */
class StringWithTag(val string: String, val tag: Objects) {
    override fun toString(): String {
        return string
    }
}
