// Stand-in for Realm Java 4.x's io.realm.RealmConfiguration, written from the app's callers.
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.exceptions.RealmException;
import io.realm.internal.RealmProxyMediator;

import java.io.File;

public class RealmConfiguration {
    private final String name;
    final RealmProxyMediator mediator;

    private RealmConfiguration(String name, RealmProxyMediator mediator) {
        this.name = name;
        this.mediator = mediator;
    }

    /** The file in the directory given to Realm.init; read on each open. */
    String getPath() {
        return new File(Realm.filesDir(), name).getAbsolutePath();
    }

    public static class Builder {
        private String name = "default.realm";
        private Object module;

        public Builder() {
            Realm.filesDir();
        }

        public Builder name(String filename) {
            this.name = filename;
            return this;
        }

        /** One module; more than one is not supported by this stand-in. */
        public Builder modules(Object baseModule, Object... additionalModules) {
            if (additionalModules.length > 0) {
                throw new UnsupportedOperationException("Only one Realm module is supported");
            }
            this.module = baseModule;
            return this;
        }

        /**
         * The module's mediator is io.realm.[module's simple name]Mediator when that class exists;
         * otherwise a generic one over the module's @RealmModule classes.
         */
        public RealmConfiguration build() {
            Class<?> moduleClass = module.getClass();
            RealmModule annotation = moduleClass.getAnnotation(RealmModule.class);
            if (annotation == null) {
                throw new IllegalArgumentException(moduleClass.getCanonicalName() + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            RealmProxyMediator mediator;
            try {
                mediator = (RealmProxyMediator) Class.forName("io.realm." + moduleClass.getSimpleName() + "Mediator").getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                mediator = new ReflectionMediator(annotation.classes());
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Could not create the mediator of " + moduleClass.getName(), e);
            }
            return new RealmConfiguration(name, mediator);
        }
    }
}
