/*
 * Stores audit events through Ebean and reads them back filtered by what the logged-in user may
 * see. Each record method builds an Event whose description is JSON text and saves it. That JSON
 * comes from the arguments, from an entity, or from a RebelUser snapshot fetched through
 * RebelUserRepository. findEvents pages through events, limits event types by permission and, for
 * team leads, adds a raw SQL filter that reads team ids back out of that JSON. The JSON keys
 * written here, groupIds in particular, are therefore the ones the filter parses.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.Expression;
import com.avaje.ebean.ExpressionFactory;
import com.avaje.ebean.PagedList;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.entity.RebelUserDto;
import ls.util.JsonService;
import ls.repository.model.Event;
import ls.repository.model.EventType;
import ls.repository.model.Identifiable;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.repository.model.RebelUser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class EventRepository {

    private static final Logger logger = LoggerFactory.getLogger(EventRepository.class);

    private final RebelUserRepository rebelUserRepository;
    private final EbeanServer ebeanServer;
    private final JsonService jsonUtil;

    public EventRepository(RebelUserRepository rebelUserRepository, EbeanServer ebeanServer, JsonService jsonUtil) {
        this.rebelUserRepository = rebelUserRepository;
        this.ebeanServer = ebeanServer;
        this.jsonUtil = jsonUtil;
    }

    private void saveEvent(Event event) {
        logger.debug("Recorded event: {}", event);
        ebeanServer.save(event);
    }

    /**
     * Events without arguments get an empty description instead of null.
     */
    public void recordEvent(EventType type, LicenseServerUser user) {
        saveEvent(new Event(type, "", user, null));
    }

    public void recordEvent(EventType type, LicenseServerUser user, Object args) {
        saveEvent(new Event(type, toJsonString(args), user, null));
    }

    /**
     * The description is a JSON snapshot of the user's current lease state rather than the
     * RebelUser entity itself.
     */
    public void recordEvent(EventType type, @Nullable LicenseServerUser user, @Nonnull RebelUser rebelUser) {
        saveEvent(new Event(type, rebelUserToJson(rebelUser).toString(), user, rebelUser));
    }

    /**
     * Reloads the user as a DTO by id, so the lease flags and group ids reflect stored state; the
     * groupIds array is what teamEventFilter matches a team lead's teams against.
     */
    private JsonNode rebelUserToJson(RebelUser rebelUser) {
        RebelUserDto rebelUserDto = rebelUserRepository.getUserById(rebelUser.getId());
        return jsonUtil
                .newObjectNode()
                .put("id", rebelUserDto.id)
                .put("email", rebelUserDto.email)
                .put("usingRebelSuite", rebelUserDto.usingRebelSuite)
                .put("offline", rebelUserDto.hasOfflineLease())
                .put("hasLease", rebelUserDto.hasLease())
                .set("groupIds", leaseGroupIdsToJson(rebelUserDto));
    }

    private ArrayNode leaseGroupIdsToJson(RebelUserDto rebelUserDto) {
        ArrayNode arrayNode = jsonUtil.newArrayNode();
        for (RebelUserDto.LeaseInfo leaseInfo : rebelUserDto.leases) {
            arrayNode.add(leaseInfo.groupId);
        }
        return arrayNode;
    }

    /**
     * Saves only when no event of this type exists yet or the newest one was created before since,
     * so a repeated call inside the window records nothing.
     */
    public void recordEventIfSince(EventType type, LicenseServerUser user, Object args, Date since) {
        Date lastEventTime = lastEventTime(type);
        if (lastEventTime == null || lastEventTime.before(since)) {
            saveEvent(new Event(type, toJsonString(args), user, null));
        }
    }

    public void recordEvent(EventType type, @Nullable LicenseServerUser user, Identifiable entity) {
        saveEvent(new Event(type, toJsonString(entity), user, entity));
    }

    /**
     * Null becomes an empty string, matching the no-argument recordEvent.
     */
    private String toJsonString(Object entity) {
        if (entity == null) {
            return "";
        }
        return jsonUtil.toJsonNode(entity).toString();
    }

    /**
     * Newest event of the type by created_at, or null when none exists.
     */
    @Nullable
    private Date lastEventTime(EventType type) {
        Event event = ebeanServer.find(Event.class)
                .where()
                .eq("type", type)
                .orderBy("created_at desc")
                .setMaxRows(1)
                .findUnique();

        if (event == null) {
            return null;
        }
        return event.getCreatedAt();
    }

    /**
     * Page numbers start at zero: page 2 with size 20 skips 40 rows. The user join is fetched so
     * callers can read each event's user without another query per row.
     */
    public PagedList<Event> findEvents(int pageNumber, int pageSize, String sortBy, String sortOrder, LicenseServerUser loggedUser) {
        // sort column and direction go into the SQL text, so only plain identifiers and asc/desc pass
        String orderColumn = sortBy != null && sortBy.matches("\\w+") ? sortBy : "created_at";
        String orderDirection = "asc".equalsIgnoreCase(sortOrder) ? "asc" : "desc";
        return ebeanServer.find(Event.class)
                .where()
                .in("type", visibleEventTypes(loggedUser))
                .add(teamEventFilter(loggedUser))
                .orderBy("t0." + orderColumn + " " + orderDirection)
                .fetch("user")
                .setFirstRow(pageNumber * pageSize)
                .setMaxRows(pageSize)
                .findPagedList();
    }

    /**
     * Starts from all event types in enum order and removes those the user may not see.
     * Access-token events need VIEW_GROUPS_V2, and the restricted user events need
     * VIEW_LICENSE_USERS unless the user is a team lead.
     */
    private Set<EventType> visibleEventTypes(LicenseServerUser loggedUser) {
        Set<EventType> eventTypes = new LinkedHashSet<>(Arrays.asList(EventType.values()));

        if (!loggedUser.hasPermission(Permission.VIEW_GROUPS_V2)) {
            eventTypes.removeAll(Arrays.asList(
                    EventType.ACCESS_TOKEN_CREATION,
                    EventType.ACCESS_TOKEN_REGENERATION,
                    EventType.ACCESS_TOKEN_REMOVAL
            ));
        }

        if (!loggedUser.hasPermission(Permission.VIEW_LICENSE_USERS) && !loggedUser.isTeamLead()) {
            eventTypes.removeAll(restrictedEventTypes());
        }

        return eventTypes;
    }

    /**
     * Shared by visibleEventTypes and the team-lead branch of teamEventFilter, so both agree on
     * which events are tied to teams.
     */
    private Collection<EventType> restrictedEventTypes() {
        return Arrays.asList(
                EventType.REBEL_USER_REMOVAL,
                EventType.REBEL_USER_UNBLOCK,
                EventType.REBEL_USER_FORGET,
                EventType.ACCESS_TOKEN_EMAIL_SENT
        );
    }

    /**
     * Non-leads get an always-true condition, so only visibleEventTypes limits them. For team
     * leads the result is ANDed with the type list. They see only ACCESS_TOKEN_EMAIL_SENT events
     * whose JSON groupId is one of their teams, or restricted events whose groupIds array shares a
     * team with them; every other type is hidden.
     */
    private Expression teamEventFilter(LicenseServerUser loggedUser) {
        ExpressionFactory expressionFactory = ebeanServer.getExpressionFactory();

        if (!loggedUser.isTeamLead()) {
            return expressionFactory.raw(String.valueOf(true));
        }

        List<Long> teamIds = new ArrayList<>(loggedUser.getTeamIds());
        // The extra -1 keeps the list non-empty, so the placeholder never renders as "()" for a
        // lead with no teams.
        teamIds.add(-1L);

        // Team ids 3 and 5 give [3, 5, -1] and "(?,?,?)"; the same array binds both raw clauses.
        String teamIdsPlaceholder = String.format("(%s)", StringUtils.repeat("?", ",", teamIds.size()));
        Long[] teamIdsArray = teamIds.toArray(new Long[0]);

        return expressionFactory.or(
                expressionFactory.and(
                        expressionFactory.eq("type", EventType.ACCESS_TOKEN_EMAIL_SENT.name()),
                        expressionFactory.raw(
                                "ARRAY_CONTAINS(" + teamIdsPlaceholder + ", ls_json_get_long(t0.description, 'groupId'))",
                                teamIdsArray
                        )
                ),
                expressionFactory.and(
                        expressionFactory.in("type", restrictedEventTypes()),
                        expressionFactory.raw(
                                "ls_arrays_intersect(" + teamIdsPlaceholder + ", ls_json_get_long_array(t0.description, 'groupIds'))",
                                teamIdsArray
                        )
                )
        );
    }

    /**
     * Newest first, capped at the requested count.
     */
    public List<Event> findRecentEvents(int numberOfEvents, LicenseServerUser loggedUser) {
        return findEvents(0, numberOfEvents, "created_at", "desc", loggedUser).getList();
    }

	/**
	 * Counts user removals created at most 30 calendar days before today.
	 */
	public int countRecentRemovals() {
		return ebeanServer.createSqlQuery(
			"SELECT count(*) AS count "
			+ "FROM event "
			+ " WHERE type = :type "
			+ "   AND DATEDIFF('DAY', created_at, NOW()) <= :days")
			.setParameter("type", EventType.REBEL_USER_REMOVAL)
			.setParameter("days", 30)
			.findUnique()
			.getInteger("count");
	}
}
