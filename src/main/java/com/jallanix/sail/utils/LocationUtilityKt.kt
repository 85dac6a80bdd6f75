/*
 * Declares an empty class with no members or behavior.
 */
package com.jallanix.sail.utils

class LocationUtilityKt {
}
