package com.garmedor;

/**
 * The program's add-on editions, the unit of licensing: a licensed capability or action names
 * the editions that include it.
 */
public final class Addon {

	/**
	 * An edition of the program. UNLICENSED is the program run without a licence.
	 */
	public enum Edition {
		UNLICENSED,
		STANDARD,
		PROFESSIONAL;

		/**
		 * @return the name shown to the user
		 */
		public String displayName() {
			switch (this) {
			case STANDARD:
				return Msg.Edition_standard;
			case PROFESSIONAL:
				return Msg.Edition_professional;
			default:
				return Msg.Edition_unlicensed;
			}
		}
	}

	private Addon() {
		// no instances
	}
}
