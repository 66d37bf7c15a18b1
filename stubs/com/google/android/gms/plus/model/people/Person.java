/*
 * Stand-in for Google+ sign-in: a person is its account name; it has no picture.
 */
package com.google.android.gms.plus.model.people;

public class Person {
	private final String displayName;

	public Person(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Image getImage() {
		return new Image();
	}

	public static class Image {
		/**
		 * No picture: null, which the caller's download turns into its plain icon.
		 */
		public String getUrl() {
			return null;
		}
	}
}
