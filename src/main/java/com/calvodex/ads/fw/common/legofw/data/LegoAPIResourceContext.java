/*
 * Parses a request path into the resource it targets, an optional numeric id and a linked chain of
 * parent resources with their ids. The constructor strips fixed segments and splits the rest on
 * slashes. A numeric last token becomes the id of the token before it, and earlier tokens are read
 * as resource/id pairs. Each resource name is looked up through APIResourceHolder after
 * APIResource.initialize is called, and the results are kept in final fields read through getters.
 */
package com.calvodex.ads.fw.common.legofw.data;

import com.calvodex.ads.fw.common.api.rest.resource.APIResource;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceHolder;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * This class is used to maintain the context of the current API resource.
 * It includes the current resource, its ID, and its parent hierarchy.
 * The context is primarily used to parse the request path and extract relevant information.
 */
public class LegoAPIResourceContext
{
    private final APIResource currentResource;
    private final Long currentResourceId;
    /**
     * Holds the parent nearest the current resource; following getParent leads back toward the
     * first pair in the path, and it is null when the path has no parents.
     */
    private final APIResourceParent currentResourceParent;
    private static final Logger LOGGER = Logger.getLogger(LegoAPIResourceContext.class.getName());

    public LegoAPIResourceContext(String requestPath)
    {
        // Runs on every construction, before the getResourceByPath lookups below.
        APIResource.initialize();
        List<String> urlTokenList = new ArrayList<>();
        // replaceAll treats its first argument as a regex and removes every occurrence anywhere in
        // the path; for example, /api/v1/lego/users/5 becomes /users/5.
        requestPath = requestPath.replaceAll("/api", "");
        requestPath = requestPath.replaceAll("/internal", "");
        requestPath = requestPath.replaceAll("/lego", "");
        requestPath = requestPath.replaceAll("/v1", "");
        StringTokenizer token = new StringTokenizer(requestPath, "/");
        while (token.hasMoreTokens())
        {
            urlTokenList.add(token.nextToken());
        }
        // A path made only of stripped segments or slashes yields no tokens and is rejected.
        if (urlTokenList.isEmpty())
        {
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Invalid request path: " + requestPath);
        }
        Long resourceId = null;
        APIResourceParent parent = null;
        int tokenCount = urlTokenList.size();
        try
        {
            // If the last token is not a long, resourceId stays null and the request is treated as
            // a collection; the exception is only logged.
            resourceId = Long.parseLong(urlTokenList.get(tokenCount - 1));
        }
        catch (NumberFormatException e)
        {
            LOGGER.info("No resource id specified for resource: " + urlTokenList.get(tokenCount - 1) + ". Treating as collection resource.");
        }
        String resourcePath;
        int loopEndIndex;
        if (resourceId == null)
        {
            resourcePath = "/" + urlTokenList.get(tokenCount - 1);
            loopEndIndex = tokenCount - 1;
        }
        else
        {
            // With an id, the resource is the token before it; for example, tokens [users, 5,
            // groups, 9] give /groups, id 9 and loopEndIndex 2.
            resourcePath = "/" + urlTokenList.get(tokenCount - 2);
            loopEndIndex = tokenCount - 2;
        }
        APIResource resource = APIResourceHolder.getInstance().getResourceByPath(resourcePath);
        // Tokens before loopEndIndex are read in pairs, with an even index as the parent path and
        // the next index as its id; [users, 5, groups] makes one pass, building /users with id 5.
        for (int i = 0; i < loopEndIndex; i += 2)
        {
            String parentResourcePath = "/" + urlTokenList.get(i);
            long parentId;
            try
            {
                parentId = Long.parseLong(urlTokenList.get(i + 1));
            }
            catch (NumberFormatException e)
            {
                // A non-numeric token in an id position stops parsing; for example, [users, abc,
                // groups] fails on abc.
                throw new ADSException(ADSInternalError.INTERNAL_ERROR, "Invalid id: " + urlTokenList.get(i + 1) + " for resource: " + parentResourcePath);
            }
            APIResource parentResource = APIResourceHolder.getInstance().getResourceByPath(parentResourcePath);
            // Each new parent wraps the previous one, so the last pair read ends up as the head of
            // the chain.
            parent = new APIResourceParent(parentResource, parentId, parent);
        }
        currentResource = resource;
        currentResourceId = resourceId;
        currentResourceParent = parent;
    }

    public APIResource getCurrentResource()
    {
        return currentResource;
    }

    public Long getCurrentResourceId()
    {
        return currentResourceId;
    }

    public APIResourceParent getCurrentResourceParent()
    {
        return currentResourceParent;
    }

    /**
     * An immutable node holding one parent resource and its id; its constructor is private, so
     * only the enclosing class can create nodes.
     */
    public static class APIResourceParent
    {
        private final APIResource resource;
        private final Long id;
        private final APIResourceParent parent;

        private APIResourceParent(APIResource resource, Long id, APIResourceParent parent)
        {
            this.resource = resource;
            this.id = id;
            this.parent = parent;
        }

        public APIResource getResource()
        {
            return resource;
        }

        public Long getId()
        {
            return id;
        }

        public APIResourceParent getParent()
        {
            return parent;
        }
    }
}
