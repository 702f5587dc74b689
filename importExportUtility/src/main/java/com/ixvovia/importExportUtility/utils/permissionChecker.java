/*
 * Queries the Jira permission endpoint for one project key and reads the JSON reply to tell
 * whether the caller holds certain permissions. Both methods send a GET with projectKey and add an
 * explicit permissions list only when Url.isCloud() is true. They answer false on a failed
 * response, a missing permissions object or any exception.
 */
package com.ixvovia.importExportUtility.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvovia.importExportUtility.model.Response;

import java.util.HashMap;

/**
 * Checks the current user's Jira permissions on a project.
 */
public class permissionChecker {

    /**
     * Returns a two-element array where index 0 is CREATE_ISSUES and index 1 is true if either
     * ADMINISTER or ADMINISTER_PROJECTS is granted; for example, a reply granting only
     * ADMINISTER_PROJECTS gives {false, true}.
     */
    public boolean[] checkAdminPermissionOnProject(String key ){
        RequestCreator request = new RequestCreator();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("projectKey",key);
        // Cloud requests name the three permissions read below.
        if(Url.isCloud()) param.put("permissions",
                "CREATE_ISSUES,ADMINISTER,ADMINISTER_PROJECTS");
        Response permissionResponse = request.sendGET(
                Url.getJiraRequestUriOnly(Url.JIRA_PERMISSION, null, param));
        // This all-false default is what every early exit and the catch return.
        boolean res[] = new boolean[]{false,false};

        try {
            if (!permissionResponse.getIsSuccess())
                return  res;

            ObjectMapper mapper = new ObjectMapper();
            // Parse JSON Response From Server
            JsonNode jsonNode = mapper.readTree(permissionResponse.getResponse());
            JsonNode permissions = jsonNode.path("permissions");
            if(permissions.isMissingNode()) return res;
            JsonNode CREATE_ISSUES = permissions.path("CREATE_ISSUES");
            Boolean bCREATE_ISSUES = false, bADMIN = false;
            // havePermission is compared as text, so a JSON boolean true and the string "true"
            // both match, while a missing field gives an empty string and leaves the flag false.
            if(!CREATE_ISSUES.isMissingNode() && "true"
                    .equals(CREATE_ISSUES.path("havePermission").asText()) )
                bCREATE_ISSUES = true;
            JsonNode ADMINISTER = permissions.path("ADMINISTER");
            if(!ADMINISTER.isMissingNode() && "true"
                    .equals(ADMINISTER.path("havePermission").asText()) )
                bADMIN = true;
            // Either admin key alone sets bADMIN, so this check only adds to the ADMINISTER result
            // and never clears it.
            JsonNode PROJECT_ADMIN = permissions.path("ADMINISTER_PROJECTS");
            if(!PROJECT_ADMIN.isMissingNode() && "true"
                    .equals(PROJECT_ADMIN.path("havePermission").asText()))
                bADMIN = true;
            return new boolean[]{bCREATE_ISSUES, bADMIN};

        } catch (Exception e) {
            return res;
        }
    }

    /**
     * Returns true only when BROWSE_PROJECTS is present with havePermission true; every other
     * outcome, including a parse error, yields false.
     */
    public boolean checkBrowsePermissionOnProject(String key ){
        RequestCreator request = new RequestCreator();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("projectKey",key);
        // As in checkAdminPermissionOnProject, cloud requests name the permission read below.
        if(Url.isCloud()) param.put("permissions", "BROWSE_PROJECTS");
        Response permissionResponse = request.sendGET(
                Url.getJiraRequestUriOnly(Url.JIRA_PERMISSION, null, param));


        try {
            if (!permissionResponse.getIsSuccess())
                return  false;

            ObjectMapper mapper = new ObjectMapper();
            // Parse JSON Response From Server
            JsonNode jsonNode = mapper.readTree(permissionResponse.getResponse());
            JsonNode permissions = jsonNode.path("permissions");
            if(permissions.isMissingNode()) return false;
            JsonNode BROWSE_PROJECTS = permissions.path("BROWSE_PROJECTS");
            if(!BROWSE_PROJECTS.isMissingNode() && "true"
                .equals(BROWSE_PROJECTS.path("havePermission").asText()))
                return true;
        } catch (Exception e) {
            return false;
        }

        return false;

    }

}
