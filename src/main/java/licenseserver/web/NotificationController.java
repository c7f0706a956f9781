/*
 * Serves the signed-in user's notifications and records when one is opened or closed. Open state
 * lives only in the HTTP session, under a key derived from the id. Closing the groups-to-teams
 * notice also clears the user's flag and saves the user, so it stays hidden in later sessions.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpSession;

import licenseserver.repository.LicenseServerUserRepository;
import ls.repository.model.LicenseServerUser;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@SecurityAnnotations.AuthRequired
@Controller
public class NotificationController extends BaseWebController {

    /**
     * One instance per controller; open() builds copies, so this field stays NEW for every
     * request.
     */
    private final Notification groupsNotification = createNotification("GroupsToTeams", "Groups are now teams",
            "We have renamed groups to teams. We encourage you to reflect your real team structure when setting up "
                    + "teams in License Server.");

    @Resource
    private LicenseServerUserRepository userRepository;

    @GetMapping("/my-profile/notifications")
    @ResponseBody
    public JsonNode getNotifications(LicenseServerUser current, HttpSession session) {
        List<Notification> notifications = new ArrayList<>();
        if (current.shouldShowGroupsToTeams()) {
            // Only the exact value "open", written by openNotification, reports the notice as
            // OPEN; a missing attribute leaves it NEW.
            if ("open".equals(session.getAttribute(notificationKey(groupsNotification.id)))) {
                notifications.add(groupsNotification.open());
            } else {
                notifications.add(groupsNotification);
            }
        }
        return jsonResponses.toJsonNode(notifications);
    }

    @Transactional
    @PostMapping(value = "/my-profile/notification-closed", produces = "text/plain;charset=UTF-8")
    @ResponseBody
    public String closeNotification(@RequestParam("id") String id,
            LicenseServerUser current, HttpSession session) {
        session.removeAttribute(notificationKey(id));
        // Any id clears its session key, but only the groups notification id changes and saves the
        // user.
        if (StringUtils.equals(id, groupsNotification.id)) {
            current.setShouldShowGroupsToTeams(false);
            userRepository.saveUser(current);
        }
        return "";
    }

    @PostMapping(value = "/my-profile/notification-opened", produces = "text/plain;charset=UTF-8")
    @ResponseBody
    public String openNotification(@RequestParam("id") String id, HttpSession session) {
        // Any id is accepted; the session keeps it until closeNotification removes it or the
        // session ends.
        session.setAttribute(notificationKey(id), "open");
        return "";
    }

    private Notification createNotification(String id, String title, String message) {
        return new Notification(id, title, message);
    }

    private String notificationKey(String id) {
        // For example, id GroupsToTeams maps to the session key notification_GroupsToTeams.
        return "notification_" + id;
    }
}
