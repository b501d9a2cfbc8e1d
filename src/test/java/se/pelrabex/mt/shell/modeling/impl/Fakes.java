/*
 * Builds JDK dynamic proxies for a single interface, so tests can stand in for store objects
 * without implementing every method.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.BiFunction;

/** Test objects for the store's interfaces: each answers the methods named in its map, and else a default. */
final class Fakes {

    private Fakes() {
    }

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Map<String, BiFunction<Object, Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            BiFunction<Object, Object[], Object> answer = answers.get(method.getName());
            if (answer != null) {
                // The answer receives the proxy and the raw argument array, which is null for
                // methods without parameters.
                return answer.apply(proxy, args);
            }
            return switch (method.getName()) {
                // Equality is identity, so a fake equals only itself; tests can compare fakes with
                // == or equals.
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> type.getSimpleName();
                // Only boolean, long and int get a zero default. An unanswered method returning
                // any other primitive would get null, so such methods must be given an answer in
                // the map.
                default -> method.getReturnType() == boolean.class ? (Object) false
                        : method.getReturnType() == long.class ? (Object) 0L
                        : method.getReturnType() == int.class ? (Object) 0 : null;
            };
        });
    }
}
