/*
 * Answers POST /agent/features with a JSON description built from the current settings and system
 * settings. AgentApiFeaturesResponse is built on each request, and JsonService turns it into a
 * JsonNode that @ResponseBody writes out.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Resource;

import ls.entity.json.AgentApiFeaturesResponse;
import licenseserver.repository.SettingsManager;
import licenseserver.repository.SystemSettingsRepository;
import ls.util.JsonService;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AgentFeaturesController {

  @Resource
  private SettingsManager settingsManager;
  @Resource
  private JsonService jsonConverter;
  @Resource
  private SystemSettingsRepository serverRepository;

  @PostMapping("/agent/features")
  @ResponseBody
  public JsonNode features() {
    AgentApiFeaturesResponse response = new AgentApiFeaturesResponse(settingsManager, serverRepository);
    return jsonConverter.toJsonNode(response);
  }

}
