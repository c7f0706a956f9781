/*
 * Records that support data was sent, then schedules a report event carrying the user, the file
 * string and the total.
 */
package ls.service.support;

import ls.entity.reporting.SendSupportEvent;
import licenseserver.repository.SystemSettingsRepository;
import ls.jobs.ReportDispatcher;
import ls.repository.model.LicenseServerUser;

import org.springframework.stereotype.Service;

@Service
public class SupportService
{
  private final SystemSettingsRepository repository;
  private final ReportDispatcher reportDispatcher;
  
  public SupportService(SystemSettingsRepository repository, ReportDispatcher reportDispatcher)
  {
    this.repository = repository;
    this.reportDispatcher = reportDispatcher;
  }
  
  public void sendSupportData(LicenseServerUser user, String file, Long total) {
    // The send is recorded before the report is scheduled, so a scheduling failure still leaves it
    // recorded.
    this.repository.recordSupportSend();
    this.reportDispatcher.scheduleReport(new SendSupportEvent(user, file, total));
  }
}
