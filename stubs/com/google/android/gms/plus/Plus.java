/*
 * Stand-in for Google+ sign-in: the current person is the client's signed-in account.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
	public static final Object API = "Plus.API";
	public static final Object SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final PeopleApi PeopleApi = new PeopleApi();

	public static class PeopleApi {
		public Person getCurrentPerson(GoogleApiClient client) {
			return client.getAccount() == null ? null : new Person(client.getAccount());
		}
	}
}
