/*
 * Serves the CLS connection page to authenticated users with the MANAGE_LICENSES_V2 permission; it
 * only names the view template and adds no model data.
 */
package licenseserver.web;

import ls.repository.model.Permission;
import licenseserver.web.RequiresPermission;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.ModelAndView;

@RequiresPermission(permission = Permission.MANAGE_LICENSES_V2)
@Controller
public class ClsConnectionController extends BaseWebController {

    @GetMapping("/cls-connection")
    public ModelAndView clsConnectionPage() {
        return new ModelAndView("cls_connection/clsConnectionIndex");
    }

}
