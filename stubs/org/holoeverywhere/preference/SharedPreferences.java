/*
 * Stand-in for HoloEverywhere's SharedPreferences (org.holoeverywhere.preference), which is
 * published nowhere: the platform preferences, with an editor of the library's type.
 */
package org.holoeverywhere.preference;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Calls on the proxy from wrap run the same-named platform method, rethrowing its exception;
 * editor results are proxied too, returning this proxy when the editor returns itself, so chains
 * stay wrapped.
 */
public interface SharedPreferences extends android.content.SharedPreferences {

    @Override
    Editor edit();

    interface Editor extends android.content.SharedPreferences.Editor {
    }

    /** Hands each call on to the platform object; edit() hands out a wrapped editor. */
    final class Wrapper implements InvocationHandler {
        private final Object target;
        private final Class<?> platformType;

        private Wrapper(Object target, Class<?> platformType) {
            this.target = target;
            this.platformType = platformType;
        }

        public static SharedPreferences wrap(android.content.SharedPreferences preferences) {
            return (SharedPreferences) Proxy.newProxyInstance(SharedPreferences.class.getClassLoader(),
                    new Class<?>[]{SharedPreferences.class},
                    new Wrapper(preferences, android.content.SharedPreferences.class));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;
            try {
                result = platformType.getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof android.content.SharedPreferences.Editor) {
                result = result == target ? proxy : Proxy.newProxyInstance(Editor.class.getClassLoader(),
                        new Class<?>[]{Editor.class},
                        new Wrapper(result, android.content.SharedPreferences.Editor.class));
            }
            return result;
        }
    }
}
