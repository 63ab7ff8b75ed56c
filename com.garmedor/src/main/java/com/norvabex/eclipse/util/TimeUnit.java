package com.norvabex.eclipse.util;

import com.norvabex.NorvabexMsg;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Units of a time span, in ascending length; {@link #toInt()} is the position in that order.
 */
public enum TimeUnit {
	/** Minutes. */
	MINUTES(60_000L, NorvabexMsg.TimeUnit_minutes),
	/** Hours. */
	HOURS(3_600_000L, NorvabexMsg.TimeUnit_hours),
	/** Days. */
	DAYS(86_400_000L, NorvabexMsg.TimeUnit_days),
	/** Weeks. */
	WEEKS(604_800_000L, NorvabexMsg.TimeUnit_weeks);

	/** All units, shortest first (the order of toInt()). */
	public static final Set<TimeUnit> ASCENDING = Collections.unmodifiableSet(EnumSet.allOf(TimeUnit.class));

	private final long millis;
	private final String label;

	private TimeUnit(long millis, String label) {
		this.millis = millis;
		this.label = label;
	}

	/**
	 * @param value a value of {@link #toInt()}
	 * @return the unit
	 * @throws IllegalArgumentException if no unit has the value
	 */
	public static TimeUnit fromInt(int value) {
		TimeUnit[] units = values();
		if (value < 0 || value >= units.length) {
			throw new IllegalArgumentException("No time unit " + value); //$NON-NLS-1$
		}
		return units[value];
	}

	/** @return the unit's position in ascending order, from 0 */
	public int toInt() {
		return ordinal();
	}

	/** @return the unit's length in milliseconds */
	public long toMillis() {
		return millis;
	}

	/** @return the unit's name for the user, e.g. "Hours" */
	public String label() {
		return label;
	}
}
