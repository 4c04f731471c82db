/*
 * Unchecked exception, with or without a message; callers need not declare it.
 */
package naja.buffer;

public class EnumeratorException extends RuntimeException
{
public EnumeratorException()	{}
public EnumeratorException(String message)	{ super(message); }
}
