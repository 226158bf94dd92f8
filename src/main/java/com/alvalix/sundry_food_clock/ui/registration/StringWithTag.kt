/*
 * Pairs display text with any tag object; toString yields only the text.
 */
package com.alvalix.sundry_food_clock.ui.registration

class StringWithTag(val string: String, val tag: Any) {
    override fun toString(): String {
        return string
    }
}
