package nl.fenbefen.engine

/** Profielen van host en deelnemer samen in één lijst. **/
internal object TakeProfilesHandler : (Array<Any?>) -> Any? { override operator fun invoke(args: Array<Any?>): Any? { return GroupHost.takeProfiles() + GroupClient.takeProfiles() } }
