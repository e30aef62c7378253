package nl.fenbefen.engine

// Applies the outgoing profiles value to both the group host and the group client.
class SetProfilesOutHandler : Function1<Array<Any?>, Any> {
	override fun invoke(args: Array<Any?>): Any {
		// Throws if args is empty, or args[0] is null or non-String.
		val profilesOut = args[0] as String
		GroupHost.profilesOut = profilesOut
		// Both objects receive the same String instance, assigned host first.
		GroupClient.profilesOut = profilesOut
		return Unit
	}
}
