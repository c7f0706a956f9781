package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Collections;

import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.BulkStatisticsRepository;
import licenseserver.repository.EventRepository;
import licenseserver.repository.StatisticsEntry;
import ls.jobs.RedeploysSamplerJob;
import ls.jobs.SampleAggregatorJob;
import ls.jobs.SeatsSamplerJob;
import ls.repository.model.AccessToken;
import ls.repository.model.EventType;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;
import ls.service.SeatSampleTotalsService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/**
 * Dashboard, usage analytics and the ROI calculator, on samples made by the sampler jobs from the seats and
 * redeploy statistics of the fixture's developers.
 */
public class ReportingTest extends LicenseUsageFixture
{
  private static final String YESTERDAY = LocalDate.now().minusDays(1).toString();
  private static final String TODAY = LocalDate.now().toString();

  private static Object sampledFor;

  @Autowired
  private BulkStatisticsRepository statistics;

  @Autowired
  private SeatsSamplerJob seatsSampler;

  @Autowired
  private SampleAggregatorJob sampleAggregator;

  @Autowired
  private RedeploysSamplerJob redeploysSampler;

  @Autowired
  private AccessTokenRepository tokens;

  @Autowired
  private EventRepository events;

  @Autowired
  private SeatSampleTotalsService seatTotals;

  private long totalToken;

  /** Yesterday dev 1 saved 1 h in team A (120 redeploys of 30 s), dev 2 1 h in team B; the jobs sample it. */
  @Before
  public void sampleUsage()
  {
    totalToken = tokens.findTotalToken(Product.JRebel).getId();
    if (sampledFor == context)
    {
      return;
    }
    sampledFor = context;
    redeploys(dev1, tokenA, 120, 30);
    redeploys(dev2, tokenB, 60, 60);
    db.createSqlUpdate("UPDATE seat_reservation SET reserved_at = DATEADD('DAY', -2, NOW())").execute();
    seatsSampler.run();
    sampleAggregator.run();
    redeploysSampler.run();
  }

  private void redeploys(RebelUser user, AccessToken token, int count, int seconds)
  {
    RebelClient client = db.find(RebelClient.class).where().eq("rebelUser", user).findUnique();
    statistics.recordStatistics(client, token, Collections.singletonList(
        new StatisticsEntry(java.sql.Date.valueOf(YESTERDAY), seconds, count)));
  }

  @Test
  public void dashboard() throws Exception
  {
    events.recordEvent(EventType.LICENSE_UPLOAD, admin);
    mvc.perform(get("/").with(as(admin)))
        .andExpect(view().name("dashboard/index"))
        .andExpect(content().string(containsString("<td>Team A</td>")))
        .andExpect(content().string(containsString("<td>Team B</td>")))
        .andExpect(content().string(containsString("<span>2/2</span> seats in use, <span>0</span> available")))
        .andExpect(content().string(containsString("<span>LICENSE_UPLOAD</span>")));

    // 2 h saved yesterday, as one day of the total token's series
    mvc.perform(get("/rest/time-saved/JRebel").param("from", YESTERDAY).param("to", TODAY).with(as(admin)))
        .andExpect(jsonPath("$.totalTimeSaved").value(2))
        .andExpect(jsonPath("$.seriesData[0].label").value((int) totalToken))
        .andExpect(jsonPath("$.seriesData[0].data[0]").value(org.hamcrest.Matchers.contains(YESTERDAY, 7200000)));
    mvc.perform(get("/rest/time-saved/XRebel").param("from", YESTERDAY).param("to", TODAY).with(as(admin)))
        .andExpect(content().json("{}"));
  }

  @Test
  public void seatTotalsSinceTheFirstSampleAreWrittenForTheLastDay()
  {
    // team A's samples of two days; with no start time the window reaches back to the first one
    Timestamp first = Timestamp.valueOf("2001-01-01 00:00:00");
    Timestamp last = Timestamp.valueOf("2001-01-02 00:00:00");
    for (Object[] sample : new Object[][] { { first, 4 }, { last, 3 } })
    {
      db.createSqlUpdate("INSERT INTO seats_sample (created_at, token_id, value, interval) VALUES (:at, :token, :value, 5)")
          .setParameter("at", sample[0]).setParameter("token", tokenA.getId()).setParameter("value", sample[1]).execute();
    }

    seatTotals.updateSeatSampleTotals(null, last);

    assertThat(db.createSqlQuery("SELECT value FROM seats_sample WHERE token_id = :token AND created_at = :at")
        .setParameter("token", totalToken).setParameter("at", last).findUnique().getInteger("value")).isEqualTo(3);
  }

  @Test
  public void analytics() throws Exception
  {
    for (String page : new String[] { "/reporting/time-saved/jrebel", "/reporting/usage-history/jrebel",
        "/reporting/time-saved/", "/reporting/usage-history/" })
    {
      mvc.perform(get(page).with(as(admin)))
          .andExpect(model().attribute("product", Product.JRebel))
          .andExpect(model().attribute("totalTokenId", totalToken))
          .andExpect(model().attribute("tokens", hasItem(tokenA)));
    }
    String ids = tokenA.getId() + "," + totalToken;
    mvc.perform(get("/reports/seats/").param("ids", ids).param("from", YESTERDAY).param("to", YESTERDAY)
        .param("interval", "day").with(as(admin)))
        .andExpect(jsonPath("$[0].label").value(tokenA.getId().intValue()))
        .andExpect(jsonPath("$[0].data[0][1]").value(1))
        .andExpect(jsonPath("$[1].data[0][1]").value(2));
    mvc.perform(get("/reports/seats/").param("ids", ids).param("interval", "month").with(as(admin)))
        .andExpect(jsonPath("$[1].data[*][1]").value(hasItem(2)));
    mvc.perform(get("/reports/time-series/").param("ids", ids).param("from", YESTERDAY).param("to", YESTERDAY)
        .param("interval", "day").with(as(admin)))
        .andExpect(jsonPath("$[0].data[0][1]").value(3600000))
        .andExpect(jsonPath("$[1].data[0][1]").value(7200000));
    mvc.perform(get("/reports/seats-series.csv").param("ids", ids).param("from", YESTERDAY).param("interval", "day")
        .with(as(admin)))
        .andExpect(header().string("Content-Disposition", containsString("jrebel-seats-in-use-")))
        .andExpect(content().string("Date,Team A,Total\n" + YESTERDAY + ",1,2\n"));
    mvc.perform(get("/reports/time-series.csv").param("from", YESTERDAY).param("interval", "day").with(as(admin)))
        .andExpect(content().string("Date,Team A (h),Team B (h),Total (h)\n" + YESTERDAY + ",1.00,1.00,2.00\n"));
    mvc.perform(get("/reports/time-saved-per-dev.csv").with(as(admin)))
        .andExpect(content().string("Developer,Team A (h),Team B (h),Total (h)\n"
            + "dev1@example.com,1.00,0.00,1.00\ndev2@example.com,0.00,1.00,1.00\n"));
    mvc.perform(get("/reports/time-saved-per-dev.csv").with(as(lead))).andExpect(redirectedUrl("/"));

    for (String bad : new String[] { "/reports/seats/?ids=" + totalToken + "&interval=week",
        "/reports/time-series.csv?from=2020-02-01&to=2020-01-01", "/reports/seats-series.csv?interval=day" })
    {
      mvc.perform(get(bad).with(as(admin))).andExpect(status().isBadRequest());
    }
  }

  @Test
  public void roiCalculator() throws Exception
  {
    mvc.perform(post("/reporting/roi").param("devCount", "0").with(as(admin)).header("X-Requested-With", "XMLHttpRequest"))
        .andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.devCount").exists())
        .andExpect(jsonPath("$.currency").exists());
    mvc.perform(post("/reporting/roi").with(as(admin)).header("X-Requested-With", "XMLHttpRequest")
        .param("devCount", "7").param("annualDevSalary", "60000").param("currency", "EUR")
        .param("redeployTimeInSec", "90").param("redeploysPerHour", "5"))
        .andExpect(status().isOk());
    mvc.perform(get("/reporting/roi/data").with(as(admin)))
        .andExpect(jsonPath("$.roi.devCount").value(7))
        .andExpect(jsonPath("$.roi.currency").value("EUR"))
        .andExpect(jsonPath("$.actualData.jrebelSeatCount").value(2))
        .andExpect(jsonPath("$.actualData.uptimeInDays").value(30))
        .andExpect(jsonPath("$.actualData.priceUsd").value(550.0))
        .andExpect(jsonPath("$.actualData.uiMode").value("FULL"));
    mvc.perform(post("/reporting/roi-reset").with(as(admin)).header("X-Requested-With", "XMLHttpRequest"));
    mvc.perform(get("/reporting/roi/data").with(as(admin)))
        .andExpect(jsonPath("$.roi.devCount").value(2))
        .andExpect(jsonPath("$.roi.currency").value("USD"));

    String[][] views = { { "FULL", "2", "pays for itself</h2>" }, { "LIMITED", "2", "within a year" },
        { "NO_DATA", "0", "Upload a JRebel license" }, { "BAD_DATA", "2", "does not show the time" } };
    for (String[] v : views)
    {
      mvc.perform(post("/reporting/roi/view").with(as(admin)).header("X-Requested-With", "XMLHttpRequest")
          .param("uiMode", v[0]).param("uptimeInDays", "30").param("jrebelSeatCount", v[1]))
          .andExpect(content().string(containsString(v[2])));
    }

    byte[] pdf = mvc.perform(get("/reporting/roi.pdf").with(as(admin))
        .param("devCount", "7").param("redeployTimeInMin", "2").param("redeploysPerHour", "5")
        .param("annualDevSalary", "60000").param("currency", "EUR").param("jrebelPrice", "495")
        .param("extraDeveloperNeeded", "1").param("extraDeveloperTotalCost", "60000").param("numberOfTotalDevsNeeded", "8")
        .param("JRebelTeamCost", "3465").param("extraDeveloperNeededPercent", "14").param("moneySavedPerYear", "56535")
        .param("paysItselfInDays", "21"))
        .andExpect(content().contentType(MediaType.APPLICATION_PDF))
        .andReturn().getResponse().getContentAsByteArray();
    try (PDDocument document = PDDocument.load(pdf))
    {
      assertThat(new PDFTextStripper().getText(document)).contains("Customized for developers at Example Ltd",
          "1 developer\n", "8 developers", "2 minutes", "€60000\n", "€3465", "14%", "€56535 per year", "21 days", "495");
    }
  }
}
