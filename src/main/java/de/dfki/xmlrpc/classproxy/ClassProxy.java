/*
 * Builds a runtime subclass of a given class with Javassist and sends its method calls to a
 * supplied InvocationHandler. Methods declared by Object or by an InvocationHandler type are
 * invoked reflectively on the handler itself, and other handled methods go to the handler's
 * invoke. The proxy is created through the constructor matching the given parameter types, and the
 * handler is attached after that.
 */
package de.dfki.xmlrpc.classproxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassProxy
{
    private static final Logger logger = LoggerFactory.getLogger(ClassProxy.class);

    public static <T> T createProxy(Class<T> forClass, final InvocationHandler apiInvocHandler)
        throws SecurityException,
            IllegalArgumentException,
            NoSuchMethodException,
            InstantiationException,
            IllegalAccessException,
            InvocationTargetException
    {
        // Picks the no-argument constructor of the generated subclass.
        return createProxy(forClass, apiInvocHandler, new Class<?>[0], new Object[0]);
    }

    public static <T> T createProxy(Class<T> forClass, final InvocationHandler apiInvocHandler,
            Class<?>[] paramTypes, Object[] args) throws SecurityException,
        NoSuchMethodException, IllegalArgumentException, InstantiationException,
        IllegalAccessException, InvocationTargetException
    {
        // create proxy for the new class ...
        ProxyFactory f = new ProxyFactory();
        f.setSuperclass(forClass);
        MethodHandler methodHandler = new MethodHandler()
        {
            @Override
            public Object invoke(Object self, Method method, Method proceed, Object[] args)
                throws Throwable
            {
                if (logger.isTraceEnabled()) {
                    // One placeholder and a trailing Throwable make SLF4J print the trace's stack,
                    // showing the call site.
                    logger.trace("Method called: {} at ", method, new MethodCallTrace(method));
                }
                Class<?> cls = method.getDeclaringClass();
                if (InvocationHandler.class.isAssignableFrom(cls)) {
                    logger.debug("Method was a remote method ...");
                    return method.invoke(apiInvocHandler, args);
                }
                else if (Object.class.equals(cls)) {
                    logger.debug("Method was Object method  ...");
                    return method.invoke(apiInvocHandler, args);
                }
                else {
                    logger.debug("calling method remotely ...");
                    // The proxy argument is null, so the handler cannot use it.
                    return apiInvocHandler.invoke(null, method, args);
                }
            }
        };

        f.setFilter(new MethodFilter()
        {
            @Override
            public boolean isHandled(Method m)
            {
                // finalize is left to the superclass, so garbage collection does not reach the
                // handler.
                return !m.getName().equals("finalize");
            }
        });

        Class<?> proxyClass = f.createClass();
        // getConstructor finds only public constructors whose parameter types match exactly, else
        // it throws NoSuchMethodException.
        Constructor<?> ctor = proxyClass.getConstructor(paramTypes);
        Object proxy = ctor.newInstance(args);
        ((ProxyObject) proxy).setHandler(methodHandler);
        return forClass.cast(proxy);
    }

}
