/*
 * Predicate on a connection's source and destination address and port.
 */
package net.welvilin.dns

fun interface ConnectionFilter {
    fun matches(source: String, sourcePort: Int, destination: String, destinationPort: Int): Boolean
}
