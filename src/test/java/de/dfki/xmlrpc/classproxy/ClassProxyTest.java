/*
 * Checks with JUnit how ClassProxy.createProxy subclasses a class and routes its calls.
 * Overridable methods and the Object methods go to the InvocationHandler, which is handed a null
 * proxy, while final methods keep the class's own code. Recorder stores the last call so a test
 * can inspect its method and arguments afterward. Other tests cover choosing a constructor by
 * parameter types, refusing a final class, passing on exceptions thrown by the handler, and trace
 * output captured from System.err.
 */
package de.dfki.xmlrpc.classproxy;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class ClassProxyTest
{
    static {
        // TRACE for ClassProxy's logger, set before SLF4J starts
        System.setProperty("org.slf4j.simpleLogger.log.de.dfki.xmlrpc.classproxy.ClassProxy", "trace");
    }

    public static class Greeter
    {
        final String name;

        public Greeter()
        {
            this("nobody");
        }

        public Greeter(String name)
        {
            this.name = name;
        }

        public String greet(String whom)
        {
            return whom;
        }

        public final String name()
        {
            return name;
        }
    }

    public static final class Sealed
    {
    }

    /** Answers each call with the method's name and arguments, and records it. */
    public static class Recorder implements InvocationHandler
    {
        /**
         * Starts as the recorder itself, so a null seen after a call can only have come from
         * invoke.
         */
        Object proxy = this;
        Method method;
        Object[] args;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            this.proxy = proxy;
            this.method = method;
            this.args = args;
            // This string is what the proxy's call returns; for example, greet("you") gives
            // "greet[you]".
            return method.getName() + Arrays.toString(args);
        }

        public Method method()
        {
            return method;
        }
    }

    @Test
    public void noArgConstructorProxyHandsCallsToHandler() throws Exception
    {
        Recorder h = new Recorder();
        Greeter g = ClassProxy.createProxy(Greeter.class, h);
        assertEquals(Greeter.class, g.getClass().getSuperclass());
        assertEquals("greet[you]", g.greet("you"));
        assertEquals("nobody", g.name()); // final: the class's own code, not the handler
        assertEquals(Greeter.class.getMethod("greet", String.class), h.method);
        assertArrayEquals(new Object[] {"you"}, h.args);
        // The handler receives null rather than the proxy object as its first argument.
        assertNull(h.proxy);
    }

    @Test
    public void chosenConstructorRunsWithArguments() throws Exception
    {
        Class<?>[] types = {String.class};
        assertEquals("Ann", ClassProxy.createProxy(Greeter.class, new Recorder(), types,
            new Object[] {"Ann"}).name());
        // Changes the shared array in place; Greeter has no (int) constructor, so the lookup
        // fails.
        types[0] = int.class;
        assertThrows(NoSuchMethodException.class,
            () -> ClassProxy.createProxy(Greeter.class, new Recorder(), types, new Object[] {1}));
    }

    @Test
    public void objectAndHandlerMethodsRunOnHandler() throws Exception
    {
        Recorder h = new Recorder();
        Greeter g = ClassProxy.createProxy(Greeter.class, h);
        // toString, equals and hashCode are answered by the handler's own methods without going
        // through invoke, which is why method is still null at the next check.
        assertEquals(h.toString(), g.toString());
        assertTrue(g.equals(h));
        assertEquals(h.hashCode(), g.hashCode());
        assertNull(h.method);
        // Sets h.method to greet, so the comparison below has a non-null value to match.
        g.greet("x");
        // the handler's field, not the proxy's own null
        assertEquals(h.method, ClassProxy.createProxy(Recorder.class, h).method());
    }

    @Test
    public void traceLogsCallSite() throws Exception
    {
        Greeter g = ClassProxy.createProxy(Greeter.class, new Recorder());
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Swaps in an autoflushing capture of System.err, where the SLF4J simple logger writes.
        // The finally block restores the old stream even if greet throws.
        System.setErr(new PrintStream(out, true));
        try {
            g.greet("log");
        }
        finally {
            System.setErr(err);
        }
        String log = out.toString();
        assertTrue(log, log.contains("TRACE " + ClassProxy.class.getName() + " - Method called: "
            + Greeter.class.getMethod("greet", String.class)));
        // The entry must also name MethodCallTrace and this test method, so it reaches back to the
        // call site.
        assertTrue(log, log.contains(MethodCallTrace.class.getName()));
        assertTrue(log, log.contains("ClassProxyTest.traceLogsCallSite"));
    }

    @Test
    public void refusesFinalClassAndPassesHandlerExceptionsOn() throws Exception
    {
        // Sealed is final, so it cannot be subclassed, and createProxy is expected to fail with a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> ClassProxy.createProxy(Sealed.class, new Recorder()));
        IllegalStateException failure = new IllegalStateException();
        Greeter g = ClassProxy.createProxy(Greeter.class, (proxy, method, args) -> {
            throw failure;
        });
        // The handler's exception arrives unwrapped, as the very same instance.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> g.greet("x")));
    }
}
