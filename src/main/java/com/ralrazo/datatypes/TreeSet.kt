package com.ralrazo.datatypes

/** A sorted set, the JDK's own. */
typealias TreeSet<E> = java.util.TreeSet<E>
