/*
 * Declares lookup of Profile records from one or more player names.
 */
package net.lorratro.firstconnect.AccountsClient.profiles;

public interface ProfileRepository
{
	public Profile[] findProfilesByNames(final String... names);
}
