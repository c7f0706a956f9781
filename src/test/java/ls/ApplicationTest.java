package ls;

import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;

import com.avaje.ebean.EbeanServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Base of the tests that run against the whole application context, as {@link Startup} joins it,
 * on a temporary data directory. All of them share one context.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = Startup.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApplicationTest
{
  static
  {
    TestServer.init();
  }

  @Autowired
  protected WebApplicationContext context;

  @Autowired
  protected EbeanServer db;

  protected MockMvc mvc;

  @Before
  public void setUpMvc()
  {
    mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
  }
}
