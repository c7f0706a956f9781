/*
 * Persists RoiCalculator entities through the injected EbeanServer: saveCalculator hands a bean to
 * save, and updateCalculator writes an existing one through update.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;

import ls.repository.model.RoiCalculator;

import org.springframework.stereotype.Repository;

@Repository
public class RoiCalculatorRepository {

    private final EbeanServer server;

    public RoiCalculatorRepository(EbeanServer server) {
        this.server = server;
    }

    public void saveCalculator(RoiCalculator calculator) {
        server.save(calculator);
    }

    public void updateCalculator(RoiCalculator calculator) {
        server.update(calculator);
    }
}
