// Stand-in for Facebook's Android SDK: hands an activity result to what is registered for its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The real SDK's CallbackManager is an interface whose Factory returns an implementation; here it
 * is the concrete class.
 */
public class CallbackManager
{
    public static class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager();
        }
    }

    private final Map<Integer, BiConsumer<Integer, Intent>> mHandlers = new HashMap<Integer, BiConsumer<Integer, Intent>>();

    public void register(int requestCode, BiConsumer<Integer, Intent> handler)
    {
        mHandlers.put(requestCode, handler);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        BiConsumer<Integer, Intent> handler = mHandlers.get(requestCode);
        if (handler == null) return false;
        handler.accept(resultCode, data);
        return true;
    }
}
