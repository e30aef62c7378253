package nl.fenbefen.engine

/** Een tijdvak van de opname met de bijbehorende spreker. */
data class Segment(val start: Double, val end: Double, val speaker: Int)
