package sensei.util;

/**
 * Reports errors and unexpected exceptions of a module on the standard error.
 */
public class Error
{
	public static void unhandledException(String module, Exception e)
	{
		System.err.println(module + ": unhandled exception: " + e);
		e.printStackTrace();
	}

	public static void error(String module, String text)
	{
		System.err.println(module + ": " + text);
	}
}
