/*
 * Renders one page of the event history for the current user. Paging and sorting come from the
 * short query parameters p, s and o, which are passed unchanged to EventRepository.findEvents
 * along with a fixed page size.
 */
package licenseserver.web;

import com.avaje.ebean.PagedList;

import javax.annotation.Resource;

import licenseserver.repository.EventRepository;
import ls.repository.model.LicenseServerUser;
import licenseserver.web.AuthRequired;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@AuthRequired
public class EventHistoryController extends BaseWebController {

    @Resource
    private EventRepository eventRepository;

    private static final int PAGE_SIZE = 100;

    @GetMapping("/history")
    public ModelAndView eventHistory(
            @RequestParam(name = "p", defaultValue = "0", required = false) int pageNr,
            @RequestParam(name = "s", defaultValue = "created_at", required = false) String sortBy,
            @RequestParam(name = "o", defaultValue = "desc", required = false) String order,
            LicenseServerUser currentUser) {

        // The page number, sort column and order are also echoed into the model, so the view knows
        // the current paging and sort state alongside the page of events.
        PagedList currentPage = eventRepository.findEvents(pageNr, PAGE_SIZE, sortBy, order, currentUser);

        return new ModelAndView("events/index")
                .addObject("currentPage", currentPage)
                .addObject("pageNr", pageNr)
                .addObject("currentSortBy", sortBy)
                .addObject("currentOrder", order);
    }

}
