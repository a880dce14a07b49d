/*
 * Answers a POST with a JSON object that groups layout templates by domain for the requested
 * template purpose. It first creates an "All Domains" key and one empty array for each configured
 * domain. Each matching FcLayout row is then appended to its domain's array, so a template whose
 * domain has no configuration entry is left out. Display names come from the request's locale
 * bundle.
 */
package com.adventnet.sym.adsm.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTemplateList extends HttpServlet {
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        JSONObject templateDetails = new JSONObject();
        try
        {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // Stays 0 when templateFor is neither known value, so the layout query then filters on
            // category 0; for example "UserModification" selects category 6.
            Long templateCategoryId = 0L;
            String templateFor = request.getParameter("templateFor");
            if(templateFor.equals("UserCreation")) {
                templateCategoryId = 5L;
            } else if (templateFor.equals("UserModification")) {
                templateCategoryId = 6L;
            }

            // Created before the domain keys so that templates with no domain have an array to go
            // into.
            templateDetails.put("All Domains", new JSONArray());

            String domainsTable = "ADSMDomainConfiguration";
            // Only rows with a non-empty DOMAIN_NAME become keys in the result.
            Criteria c = new Criteria(Column.getColumn(domainsTable, "DOMAIN_NAME"),"",QueryConstants.NOT_EQUAL);

            DataObject dataObject = CommonUtil.getPersistence().get(domainsTable, c);
            Iterator itr = dataObject.getRows(domainsTable);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String domainName = (String) row.get("DOMAIN_NAME");
                templateDetails.put(domainName, new JSONArray());
            }

            String templatesTable = "FcLayout";
            c = new Criteria(Column.getColumn(templatesTable, "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
            // Keeps the category match but excludes layouts whose DEFAULT_VALUE is 5.
            c = c.and(Column.getColumn(templatesTable, "DEFAULT_VALUE"),5L,QueryConstants.NOT_EQUAL);
            SelectQuery query = new SelectQueryImpl(Table.getTable(templatesTable));
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn(templatesTable,"LAYOUT_ID"));
            query.addSelectColumn(Column.getColumn(templatesTable,"LAYOUT_NAME"));
            query.addSelectColumn(Column.getColumn(templatesTable,"DOMAIN_NAME"));

            dataObject = CommonUtil.getPersistence().get(query);
            itr = dataObject.getRows(templatesTable);
            while (itr.hasNext()) {
                JSONObject templateJson = new JSONObject();
                Row r = (Row) itr.next();
                templateJson.put("TEMPLATE_ID",(Long) r.get("LAYOUT_ID"));
                templateJson.put("TEMPLATE_NAME", (String) r.get("LAYOUT_NAME"));
                // The layout name also serves as the resource-bundle key for the localized label.
                templateJson.put("TEMPLATE_DISPLAY_NAME", rb.getString((String) r.get("LAYOUT_NAME")));
                String domainName = (String) r.get("DOMAIN_NAME");
                // A null or empty domain means the template is not tied to one domain, so it is
                // filed under the "All Domains" key.
                if(domainName == null || domainName.equals("")) {
                    domainName = "All Domains";
                }
                // Templates whose domain has no key are skipped rather than given a new key.
                if(templateDetails.has(domainName)) {
                    templateDetails.getJSONArray(domainName).put(templateJson);
                }
            }
            PrintWriter out = response.getWriter();
            response.setContentType("application/json");
            out.println(templateDetails);
            out.close();
        }
        catch(Exception e)
        {
            // Errors are only logged, and the client then receives no JSON body.
            e.printStackTrace();
        }
    }
    
}
