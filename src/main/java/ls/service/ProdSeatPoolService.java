/*
 * Supplies ServerMode.Prod as the environment for the inherited ServerEnvironment logic.
 */
package ls.service;

import org.springframework.stereotype.Service;

@Service
public class ProdSeatPoolService extends ServerEnvironment {

    @Override
    protected ServerMode getEnvironment() {
        return ServerMode.Prod;
    }
}
