/* Stand-in for Fast Android Networking's request priority; every request here runs the same way. */
package com.androidnetworking.common;

/**
 * Only HIGH here; the library also has LOW, MEDIUM and IMMEDIATE.
 */
public enum Priority {
    HIGH
}
