package mnv.io.data.config;

import java.util.Optional;
import java.util.ServiceLoader;

public interface InitScriptProvider {

    /**
     * Resolve the init SQL script location, if any.
     */
    Optional<String> resolve();

    /**
     * Only the first provider in ServiceLoader order is asked. If it resolves empty, no other
     * provider is tried.
     */
    static Optional<String> discover() {
        return ServiceLoader.load(InitScriptProvider.class)
                .findFirst()
                .flatMap(InitScriptProvider::resolve);
    }
}
