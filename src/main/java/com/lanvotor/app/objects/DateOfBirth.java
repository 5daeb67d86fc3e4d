/*
 * Holds a birth date as three separate integer fields.
 */
package com.lanvotor.app.objects;

public class DateOfBirth {
	public int day;
	public int month;
	public int year;
	
	public DateOfBirth() {
		day = 0; // unknown
		month = 0; // unknown
		year = 0; // unknown
	}
}
