package io.miviVia.security.password;

import io.miviVia.security.password.scoring.Result;
import io.miviVia.security.password.utils.Configuration;

import me.gosimple.nbvcxz.Nbvcxz;

/**
 * Password strength estimator: nbvcxz with this package's configuration and result types.
 */
public final class Password {
    private final Nbvcxz nbvcxz;

    /**
     * One nbvcxz estimator is built per configuration and reused for every password passed to
     * estimate.
     */
    public Password(Configuration configuration) {
        this.nbvcxz = new Nbvcxz(configuration);
    }

    /**
     * Wraps nbvcxz's result so callers only handle this package's Result type.
     */
    public Result estimate(String password) {
        return new Result(nbvcxz.estimate(password));
    }
}
