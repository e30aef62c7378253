/*
 * Casts the first two arguments to String and passes them to GroupHost.rename as old name, then
 * new name.
 */
package nl.fenbefen.engine

internal object RenameHandler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { val oldName = args[0]; val newName = args[1] as String; GroupHost.rename(oldName as String, newName); return Unit } }
