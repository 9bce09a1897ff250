/*
 * Builds two subclass proxies of Calculator, one through the no-argument constructor and one
 * through the int constructor given 10, and prints their results. The lambda handler answers add,
 * so add's own throwing body is not reached.
 */
package de.dfki.xmlrpc.classproxy;

import java.lang.reflect.InvocationHandler;

/** Proxies a calculator through both createProxy forms; the handler computes the answers. */
public class ClassProxyExample
{
    public static class Calculator
    {
        private final int base;

        public Calculator()
        {
            this(0);
        }

        public Calculator(int base)
        {
            this.base = base;
        }

        public int add(int a, int b)
        {
            throw new UnsupportedOperationException("answered by the handler");
        }

        /**
         * Final, so a proxy runs this body and not the handler: based.base() prints 10, and
         * plain.base() would give 0.
         */
        public final int base()
        {
            return base;
        }
    }

    public static void main(String[] args) throws Exception
    {
        InvocationHandler handler = (proxy, method, params) -> {
            System.out.println("handler got " + method.getName());
            // Unboxes the first two arguments. For add(2, 3) the sum 5 is autoboxed back as the
            // call's result, and add(4, 5) gives 9.
            return (Integer) params[0] + (Integer) params[1];
        };
        Calculator plain = ClassProxy.createProxy(Calculator.class, handler);
        System.out.println("plain.add(2, 3) = " + plain.add(2, 3));
        Calculator based = ClassProxy.createProxy(Calculator.class, handler,
            new Class<?>[] {int.class}, new Object[] {10});
        System.out.println("based.base() = " + based.base() + ", based.add(4, 5) = " + based.add(4, 5));
    }
}
