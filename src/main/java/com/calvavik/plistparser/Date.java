package com.calvavik.plistparser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Scanner;
import java.util.TimeZone;

public class Date extends PListObject implements IPListSimpleObject<java.util.Date> {
	private static final long		serialVersionUID	= 3846688440069431376L;

	protected java.util.Date date;
	
	private SimpleDateFormat iso8601Format;

	public Date() {
		super ();
		
		setType (PListObjectType.DATE);
		
		// There is no zone field: plist dates are written in UTC, so text is read in UTC. Trailing
		// text such as a 'Z' is ignored.
		iso8601Format = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
		iso8601Format.setTimeZone (TimeZone.getTimeZone ("UTC"));
	}

	@Override
	public java.util.Date getValue() {
		return date;
	}

	@Override
	public void setValue(java.util.Date value) {
		this.date = value;
	}
	
	@Override
	public void setValue(String value) { 		
		// Null or empty input clears the date.
		if (value == null || value.length () < 1)
			this.date = null;
		else {
			// ISO 8601 dates start with a number before the first '-'
			Scanner scanner = new Scanner (value);
			scanner.useDelimiter ("-");
			if (scanner.hasNextInt()) {
				// If ISO parsing fails, IllegalArgumentException is thrown as below.
				try {
					this.date = iso8601Format.parse (value);
				} catch (ParseException e) {
					throw new IllegalArgumentException (e);
				}
			}
			else {
				// The deprecated Date.parse throws IllegalArgumentException when it cannot read
				// the text.
				this.date = new java.util.Date (java.util.Date.parse (value.trim ()));
			}
		}
	}
}
