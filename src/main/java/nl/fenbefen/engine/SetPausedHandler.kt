/*
 * Casts the first argument to Boolean, assigns it to Recorder.paused, and returns Unit.
 */
package nl.fenbefen.engine

internal object SetPausedHandler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { Recorder.paused = args[0] as Boolean; return Unit } }
