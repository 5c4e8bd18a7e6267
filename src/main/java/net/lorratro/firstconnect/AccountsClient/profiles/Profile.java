package net.lorratro.firstconnect.AccountsClient.profiles;

/**
 * An account as the profile service answers it: its id (a UUID without dashes) and name.
 */
public class Profile
{
	private String id;
	private String name;

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
