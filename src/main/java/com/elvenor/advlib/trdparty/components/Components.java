/*
 * Creates components reflectively through one shared instance: a simple name becomes a class in
 * this package, built through its Context constructor.
 */
package com.elvenor.advlib.trdparty.components;

import android.content.Context;

import com.elvenor.advlib.__remote__.core.coreutils.LogMan;

/**
 * Finds third-party components by name: the class of that simple name in this package, built
 * with its (Context) constructor.
 */
public class Components {

    private static final Components sInstance = new Components();

    public static Components getInstance() {
        return sInstance;
    }

    /**
     * A new instance of the named component, or null when it is not present.
     */
    public Object newComponentsInstance(String name, Context context) throws ReflectiveOperationException {
        try {
            // For example, "Foo" loads com.elvenor.advlib.trdparty.components.Foo. Only a missing
            // class gives null; a missing constructor or one that throws surfaces as a
            // ReflectiveOperationException.
            return Class.forName(Components.class.getPackage().getName() + "." + name)
                    .getConstructor(Context.class).newInstance(context);
        } catch (ClassNotFoundException e) {
            LogMan.crap(this, "component " + name + " not present");
            return null;
        }
    }
}
