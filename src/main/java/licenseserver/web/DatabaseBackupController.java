/*
 * Runs a database backup on GET /api/admin/backup-database and returns the DatabaseBackupResultDto
 * as JSON. Usage is recorded through the inherited recordUsage before the backup starts, so a
 * backup that throws has still been counted.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Resource;

import ls.entity.DatabaseBackupResultDto;
import licenseserver.repository.SystemSettingsRepository;
import ls.service.DatabaseBackupService;
import ls.util.JsonService;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DatabaseBackupController extends RestApiUsageTracker {

  @Resource
  private DatabaseBackupService backupService;
  @Resource
  private JsonService jsonConverter;
  @Resource
  private SystemSettingsRepository serverRepository;

  @GetMapping("/api/admin/backup-database")
  @ResponseBody
  public JsonNode backupDatabase() {
    recordUsage("/api/admin/backup-database", serverRepository);
    DatabaseBackupResultDto dto = backupService.performBackup();
    return jsonConverter.toJsonNode(dto);
  }
}
