/*
 * Wraps a method's description in a Throwable so that logging it records the caller's stack.
 */
package de.dfki.xmlrpc.classproxy;

import java.lang.reflect.Method;

public class MethodCallTrace extends Throwable
{
    private static final long serialVersionUID = 2307117210590730576L;

    public MethodCallTrace(Method m)
    {
        super(m.toString());
    }

}
