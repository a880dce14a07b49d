// Stand-in for the host framework's bean lookup (com.adventnet.mfw.bean.BeanUtil): named objects
// of the server ("Persistence", "Scheduler", ...). Each name is bound to a class by a
// <bean name="..." class="..."/> line of conf/services.xml; the first lookup creates the one
// instance of that class (through its no-argument constructor), later lookups return it.
package com.adventnet.mfw.bean;

import com.adventnet.mfw.ServerConf;

import java.util.HashMap;
import java.util.Map;

public class BeanUtil {

    private static final Map<String, Object> BEANS = new HashMap<>();

    public static synchronized Object lookup(String beanName) {
        Object bean = BEANS.get(beanName);
        if (bean != null) {
            return bean;
        }
        String className = null;
        for (ServerConf.Entry entry : ServerConf.getBeans()) {
            if (beanName.equals(entry.get("name"))) {
                className = entry.get("class");
            }
        }
        if (className == null) {
            throw new IllegalStateException("No bean named " + beanName + " in conf/services.xml");
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            bean = Class.forName(className, true, loader != null ? loader : BeanUtil.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create bean " + beanName + " of class " + className, e);
        }
        BEANS.put(beanName, bean);
        return bean;
    }

    /** The bean of a tenant: this on-premise server has a single tenant, so every tenant shares it. */
    public static Object lookup(String beanName, String tenantId) {
        return lookup(beanName);
    }
}
