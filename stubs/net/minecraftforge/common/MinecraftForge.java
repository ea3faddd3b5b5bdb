// Stand-in for Forge's MinecraftForge.EVENT_BUS: calls each registered class's static @SubscribeEvent
// methods with every posted event of the type they take.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    public static class EventBus {
        private final Set<Class<?>> subscribers = new CopyOnWriteArraySet<>();

        public void register(Class<?> subscriber) {
            subscribers.add(subscriber);
        }

        /**
         * Returns nothing and follows no EventPriority order, where Forge's post returns whether a
         * cancelable event was cancelled and runs handlers by priority.
         */
        public void post(Object event) {
            for (Class<?> subscriber : subscribers) {
                for (Method method : subscriber.getMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                            && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(null, event);
                        } catch (ReflectiveOperationException exception) {
                            throw new IllegalStateException("Event handler " + method + " failed", exception);
                        }
                    }
                }
            }
        }
    }
}
