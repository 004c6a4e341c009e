/*
 * Builder returning this package's Configuration, which wraps the one created by nbvcxz's builder.
 */
package io.miviVia.security.password.utils;

public class ConfigurationBuilder extends me.gosimple.nbvcxz.resources.ConfigurationBuilder {

    @Override
    public Configuration createConfiguration() {
        return new Configuration(super.createConfiguration());
    }
}
