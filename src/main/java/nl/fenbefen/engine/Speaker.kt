/*
 * Holds one speaker's index, voice embedding and total speaking seconds.
 */
package nl.fenbefen.engine

data class Speaker(val speaker: Int, val embedding: FloatArray, val seconds: Double)
