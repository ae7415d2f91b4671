package device.utils;

import java.lang.reflect.Proxy;

public class ProviderLoader {
    /**
     * Makes a provider of the given interface whose methods give back the value.
     */
    public static <T> T loadProvider(String value, Class<T> type) {
        // Object's own methods such as toString run on the string. Every other method returns the
        // string, so each method must return String.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(value, args) : value));
    }
}
