/*
 * Serves layout, dashboard and widget requests for a web UI. Each request method parses a JSON
 * string from the "params" request parameter and gathers data through LayoutBean, Layout,
 * WidgetOptions or TabsHandler. It then either writes JSON straight to the response and returns
 * null, or stores objects such as a LayoutTag as request attributes and returns a view name to
 * forward to. Ember-flagged requests take the JSON path and others the forward path. The static
 * loadComponent loads a container's data provider and optional generator classes by name, and
 * chart export turns posted SVG into a JPEG that is optionally titled, streamed back and deleted.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.taglib.LayoutTag;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.json.JSONObject;

/**
 * Keeps no per-request state in fields; every request method builds its own LayoutBean or Layout,
 * so the single shared instance holds only the logger and the singleton reference.
 */
public class LayoutAPI {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");
    /**
     * Volatile so a thread that skips the lock in getInstance still sees a fully constructed
     * object.
     */
    private static volatile LayoutAPI instance = null;

    public static LayoutAPI getInstance() {
        // The unlocked check avoids synchronizing on every call; the second check inside the lock
        // stops two racing threads from each creating an instance.
        if (instance == null) {
            synchronized (LayoutAPI.class) {
                if (instance == null) {
                    instance = new LayoutAPI();
                }
            }
        }
        return instance;
    }

    /*
     * API methods
     */

    public String getAllLayoutUnderGroup(HttpServletRequest request, HttpServletResponse response) {
        // A missing userId falls back to "0" and a missing layoutGroupName to null. The group's
        // layouts are written as JSON and null is returned so no view is forwarded; any parse or
        // lookup failure is only logged and nothing is written.
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            String userId = params.optString("userId", "0");
            String layoutGroupName = params.optString("layoutGroupName", null);
            LayoutBean layoutBean = new LayoutBean();
            CommonUtil.setResponseText(response, layoutBean.getLayoutDetailsBasedOnGroup(userId, layoutGroupName).toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String loadLayout(HttpServletRequest request, HttpServletResponse response) {

        // Returned after the non-Ember branch, and also after an exception in either branch, so a
        // failure still forwards to the plain layout view.
        String forward = "layout";
        try {

            JSONObject params = new JSONObject(request.getParameter("params"));

            boolean isEmberRequest = false;

            if (params.has("isEmber") && params.getBoolean("isEmber")) {
                isEmberRequest = true;
            }

            if (isEmberRequest) {

                String userId = params.optString("userId", null);
                String locale = params.optString("locale", null);
                String layoutName = params.optString("layoutName", null);

                // parseBoolean yields false for an absent flag, so cloning happens only when
                // CLONE_IF_EMPTY is "true". CLONE_USER_ID and userId must then both parse as
                // longs. The copy runs before the layout is read, so the response reflects the
                // copied layout.
                boolean cloneIfEmpty = Boolean.parseBoolean(params.optString("CLONE_IF_EMPTY", null));

                if (cloneIfEmpty) {
                    Long cloneUserId = Long.parseLong(params.optString("CLONE_USER_ID", null));
                    CustomizationHandler.copyLayout(cloneUserId, Long.parseLong(userId));
                }

                // An explicit locale in params picks the bundle; otherwise the bundle is chosen
                // from the request itself.
                ADSResourceBundle rb = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);

                LayoutBean layoutBean = new LayoutBean();

                // Read from the raw request parameter rather than from params; an absent value
                // parses to false.
                Boolean fillComponentData = Boolean.parseBoolean(request.getParameter("fillComponentData"));
                JSONObject layoutDetails = layoutBean.getLayoutDetails(userId, layoutName, rb, fillComponentData, request);
                // Layouts that belong to a layout group are not dashboards, so their tab list is
                // dropped and LHSDATA is sent as an empty string.
                if (!isDashboardRequest(params)) {
                    layoutDetails.remove("TABS");
                    layoutDetails.put("LHSDATA", new String());
                }

                CommonUtil.setResponseText(response, layoutDetails.toString());

                // Null tells the caller the response is already written and no view should be
                // forwarded.
                return null;

            } else {
                // The non-Ember path needs a numeric userId request parameter; a missing or
                // non-numeric value throws and the default "layout" view is still returned.
                request.setAttribute("USER_ID", Long.parseLong(request.getParameter("userId")));
                String layoutParams = request.getParameter("params");

                // The params value may arrive with &quot; entities, which are turned back into
                // quotes before parsing again.
                layoutParams = layoutParams.replaceAll("&quot;", "\"");
                params = new JSONObject(layoutParams);

                // Without layoutTagId the tag with id 1 is used.
                Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1;
                LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
                layoutTag.setParams(params);
                request.setAttribute("layoutTag", layoutTag);

                // For example, layoutType "flat" turns the forward into "layoutflat"; any other
                // value keeps "layout".
                if (params.has("layoutType") && params.optString("layoutType").equals("flat")) {
                    forward += "flat";
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return forward;
    }

    public String loadContainers(HttpServletRequest request, HttpServletResponse response) {

        String forward = "lhsContainers";
        try {

            JSONObject params = new JSONObject(request.getParameter("params"));
            boolean isEmberRequest = false;
            if (params.has("isEmber") && params.getBoolean("isEmber")) {
                isEmberRequest = true;
            }

            if (isEmberRequest) {

                String locale = params.optString("locale", null);

                ADSResourceBundle rb = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);

                LayoutBean layout = new LayoutBean();

                // tabId is required; getLong throws when it is absent and the exception is only
                // logged.
                Long tabId = params.getLong("tabId");

                // optLong gives 0 when LAYOUT_ID is absent or not numeric, and 0 skips the
                // tab-membership check below.
                Long layoutId = params.optLong("LAYOUT_ID");

                // When the tab is not part of the given layout, container details are not sent;
                // the reply carries INVALID_TAB true and the layout's default tab id.
                if (layoutId != 0 && !TabsHandler.isTabInLayout(tabId, layoutId)) {
                    CommonUtil.setResponseText(response, new JSONObject().put("INVALID_TAB", true).put("DEFAULT_TAB_ID", TabsHandler.getDefaultTabId(layoutId)).toString());
                    return null;
                }

                CommonUtil.setResponseText(response, layout.getTabContainerDetails(tabId, rb, false, request).toString());
                return null;

            } else {

                String containerParams = request.getParameter("params");

                containerParams = containerParams.replaceAll("&quot;", "\"");

                params = new JSONObject(containerParams);

                // The tabId request parameter overrides any tabId inside params and is also
                // exposed to the view as the TAB_ID attribute.
                params.put("tabId", Long.parseLong(request.getParameter("tabId")));
                Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1;

                LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);

                layoutTag.setParams(params);
                request.setAttribute("layoutTag", layoutTag);
                request.setAttribute("TAB_ID", Long.parseLong(request.getParameter("tabId")));

                // Same flat rule as loadLayout, giving "lhsContainersflat".
                if (params.has("layoutType") && params.optString("layoutType").equals("flat")) {

                    forward += "flat";
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }

        return forward;
    }

    public String loadHeaderContainers(HttpServletRequest request, HttpServletResponse response) {

        // Has only a JSON path: header containers of the required tabId are written and null is
        // always returned.
        try {

            JSONObject params = new JSONObject(request.getParameter("params"));

            String locale = params.optString("locale", null);

            ADSResourceBundle rb = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);

            LayoutBean layout = new LayoutBean();

            Long tabId = params.getLong("tabId");
            CommonUtil.setResponseText(response, layout.getTabHeaderContainerDetails(tabId, rb).toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }

        return null;
    }

    public String loadComponent(HttpServletRequest request, HttpServletResponse response) {
        // Stays "unavailable" if the params value is missing or cannot be parsed.
        String forward = "unavailable";
        try {
            String componentParams = request.getParameter("params");
            componentParams = componentParams.replaceAll("&quot;", "\"");
            JSONObject params = new JSONObject(componentParams);
            forward = loadComponent(params, request, response);
            if (forward == null) {//while responding with JSON forward would be null
                return null;
            }
            // Params are logged only for requests that forward to a view.
            out.log(Level.FINE, "Component Params are " + componentParams);

        } catch (Exception e) {
            out.log(Level.INFO, "Exception in Load Component ", e);
        }

        return forward;
    }

    public String loadWidget(HttpServletRequest request, HttpServletResponse response) {
        // Always returns "newWidget", even when parsing fails and no layoutTag attribute is set.
        String forward = "newWidget";
        try {
            String componentParams = request.getParameter("params");
            componentParams = componentParams.replaceAll("&quot;", "\"");
            JSONObject params = new JSONObject(componentParams);

            // Defaults to -1 here, unlike the other methods, which fall back to tag id 1.
            Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : -1;
            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag", layoutTag);

        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return forward;
    }

    public String getUnusedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {

        try {

            // Lists widgets not yet in use, labelled with the bundle chosen by locale or request,
            // and always returns null.
            JSONObject params = new JSONObject(request.getParameter("params"));
            String locale = params.optString("locale", null);
            ADSResourceBundle rb = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
            JSONObject widgetsList = WidgetOptions.getUnusedWidgetDetails(params, rb);
            CommonUtil.setResponseText(response, widgetsList.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    /*
     * Standard Widget Embedding Methods
     */
    public String updateEmbedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {
        // Stores the embed settings through Layout and echoes the result as JSON.
        try {
            Layout layout = new Layout();
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONObject result = layout.updateEmbedWidgetDetails(params);
            // Kept in its own try so a failure while checking the proxy only drops CONTEXT and
            // still sends the result.
            try {
                // The ProductContext header value is copied as CONTEXT only for requests that came
                // through a reverse proxy and carry that header.
                if (CommonUtil.isRequestFromReverseProxy(request) && request.getHeader("ProductContext") != null) {
                    result.put("CONTEXT", request.getHeader("ProductContext"));
                }
            } catch (Exception ex) {
                out.log(Level.INFO, " Error in getting reverse Proxy Url", ex);
            }
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String getEmbedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            Layout layout = new Layout();
            // UNIQUE_ID must be present and numeric; otherwise the exception is logged and nothing
            // is written.
            Long uniqId = Long.parseLong(request.getParameter("UNIQUE_ID").toString());

            JSONObject result = layout.getEmbedWidgetDetails(uniqId);

            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    /*
     * Custom Dashboards embedding methods
     */
    public String updateEmbedDashboardDetails(HttpServletRequest request, HttpServletResponse response) {
        // Works like updateEmbedWidgetDetails but stores dashboard embed settings, including the
        // CONTEXT rule for reverse-proxied requests.
        try {
            Layout layout = new Layout();

            JSONObject params = new JSONObject(request.getParameter("params"));
            
            JSONObject result = layout.updateEmbedDashboardDetails(params);
            try {
                if (CommonUtil.isRequestFromReverseProxy(request) && request.getHeader("ProductContext") != null) {
                    result.put("CONTEXT", request.getHeader("ProductContext"));
                }
            } catch (Exception ex) {
                out.log(Level.INFO, " Error in getting reverse Proxy Url", ex);
            }
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String getEmbedDashboardDetails(HttpServletRequest request, HttpServletResponse response) {
        try {

            Layout layout = new Layout();
            // A missing or non-numeric UNIQUE_ID ends in the catch with nothing written.
            Long uniqId = Long.parseLong(request.getParameter("UNIQUE_ID").toString());

            JSONObject result = layout.getEmbedDashboardDetails(uniqId);

            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    /*
     *
     * Static Methods
     *
     */
    public static String loadComponent(JSONObject params, HttpServletRequest request, HttpServletResponse response) {
        // Returns the view name to forward to, or null when a JSON reply was already written.
        // containerId is required; a missing id, an unloadable class or a provider failure is
        // logged and "unavailable" is returned.
        String forward = "unavailable";
        String status = null;
        try {
            Long conId = Long.parseLong(params.get("containerId").toString());
            Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1;

            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag", layoutTag);

            LayoutBean layout = new LayoutBean();
            JSONObject containerComponent = layout.getContainerComponent(conId);

            // An empty result means the container has no component, which sets the no-component
            // status and keeps "unavailable".
            if (containerComponent.length() != 0) {
                String dataProvider = containerComponent.optString("DATA_PROVIDER_CLASS", null);
                try {
                    // componentId is copied only when present; a failure here is ignored so
                    // loading can go on.
                    if (containerComponent.has("COMPONENT_ID")) {
                        params.put("componentId", containerComponent.getLong("COMPONENT_ID"));
                    }
                } catch (Exception e) {
                    out.log(Level.FINER, "Ignored Exception", e);
                }

                // COMP_ID is copied as stored, while MODULE_ID must be readable as a long or the
                // outer catch ends the request.
                params.put("COMP_ID", containerComponent.get("COMP_ID"));
                params.put("MODULE_ID", containerComponent.getLong("MODULE_ID"));

                // DATA_PROVIDER_CLASS must name a loadable class with a public no-argument
                // constructor that implements ComponentDataProvider; a null name or a failed load
                // leaves forward as "unavailable" with no STATUS set.
                Class classToInvoke = Class.forName(dataProvider);

                ComponentDataProvider componentDataProvider = (ComponentDataProvider) classToInvoke.newInstance();

                JSONObject dataModel = componentDataProvider.getDataModel(request, params);

                // Checked on the same instance only after getDataModel has run.
                if (componentDataProvider.isDataAvailable()) {

                    if (containerComponent.has("NAME")) {
                        // The component's NAME becomes the view to forward to.
                        forward = containerComponent.optString("NAME", null);
                    }

                    // The generator is optional; without GENERATOR_CLASS the data model alone is
                    // handed to the view.
                    if (containerComponent.has("GENERATOR_CLASS")) {
                        try {
                            String generator = containerComponent.optString("GENERATOR_CLASS", null);

                            classToInvoke = Class.forName(generator);

                            ADSResourceBundle rb = (params.has("locale")) ? I18N.getInstance().getBundle(I18NUtil.getLocale(params.optString("locale", null))) : I18N.getInstance().getBundle(request);

                            ComponentGenerator componentGenerator = (ComponentGenerator) classToInvoke.newInstance();
                            JSONObject componentModel = componentGenerator.generate(dataModel, rb);
                            // A generator may ask for a direct reply: a responseType of "JSON" in
                            // any letter case sends the model with an application/json content
                            // type and skips the view.
                            if (componentModel.has("responseType") && componentModel.optString("responseType").equalsIgnoreCase("JSON")) {
                                CommonUtil.setResponseText(response, "application/json", componentModel.toString());
                                return null;
                            }
                            request.setAttribute("COMPONENT_MODEL", componentModel);
                            out.log(Level.INFO, "COMPONENT_MODEL " + componentModel);
                        } catch (Exception e) {
                            // A generator failure resets the view to "unavailable" with the
                            // no-component status, yet DATA_MODEL is still set below.
                            forward = "unavailable";
                            out.log(Level.INFO, "Error in Generating the Component!");
                            status = "ads.home.layout.container.component_no_comp_avail";
                        }
                    }
                    request.setAttribute("DATA_MODEL", dataModel);
                } else {
                    // Even without data, a provider can ask for a JSON reply; this one uses the
                    // setResponseText overload that takes no content type.
                    if (dataModel.has("responseType") && dataModel.optString("responseType").equalsIgnoreCase("JSON")) {
                        CommonUtil.setResponseText(response, dataModel.toString());
                        return null;
                    }
                    status = "ads.home.layout.container.component_no_rep_avail";
                }
            } else {
                status = "ads.home.layout.container.component_no_comp_avail";
            }
            // STATUS is set only when one of the branches chose a status message key.
            if (status != null) {
                request.setAttribute("STATUS", status);
            }

            // Only these two views have flat variants: "unavailable" with layoutType "flat"
            // becomes "unavailableflat" and "quicklinks" becomes "quicklinksflat"; other names
            // stay unchanged.
            if ((forward.equalsIgnoreCase("unavailable") || forward.equalsIgnoreCase("quicklinks"))) {
                if (params.has("layoutType") && params.optString("layoutType").equals("flat")) {
                    forward += "flat";
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return forward;
    }

    protected boolean isDashboardRequest(JSONObject layoutParams) {
        boolean isDashboardRequest = false;
        // Without layoutName the answer is false and no query runs.
        if (layoutParams.has("layoutName")) {
            try {
                String layoutName = layoutParams.optString("layoutName", null);
                ArrayList<String> tableList = new ArrayList<>();
                tableList.add("ADSLayout");
                tableList.add("ADSLayoutGroup");
                // Reads the layout rows with this name together with their layout group rows.
                Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0);
                DataObject dataObject = CommonUtil.getPersistence().get(tableList, criteria);
                // A layout that belongs to a layout group is not treated as a dashboard
                if (dataObject.containsTable("ADSLayoutGroup")) {
                    isDashboardRequest = false;
                } else {
                    // A name that matches no layout also has no group rows, so it too is treated
                    // as a dashboard.
                    isDashboardRequest = true;
                }
            } catch (DataAccessException ex) {
                out.log(Level.INFO, ex.getMessage(), ex);
            }
        }
        return isDashboardRequest;
    }
    
    public void exportGraphAsImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        String svg = request.getParameter("SVG");
        // Null means transcoding failed, which leads to the error message below.
        String outputFileName = exportSVGAsImage(svg);
        if (outputFileName != null) {
            String readableFileName = outputFileName;
            String title = request.getParameter("TITLE");
            if (title != null) {
                // Rewrites the stored JPEG in place with a title band before it is streamed.
                addTitleToImage(outputFileName, title);
                Date dt = new Date(System.currentTimeMillis());
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                // Runs of whitespace become one underscore, so a title of "Weekly  Logon Report"
                // gives "Weekly_Logon_Report_" followed by the yyyy-MM-dd date and ".jpg". Without
                // a title the storage file name is sent.
                readableFileName = title.replaceAll("\\s+", "_") + "_" + df.format(dt) + ".jpg";
            }
            response.setContentType("image/jpg");
            response.addHeader("Content-Disposition", "attachment; filename=" + readableFileName);
            // The file is streamed, its stream closed, and only then deleted, so each export
            // leaves no file behind.
            InputStream inputStream = ObjectFactory.getInstance().getFileAdapter().readCommonFile(outputFileName);
            fillResponse(response, inputStream);
            DBUtil.safeClose(inputStream);
            ObjectFactory.getInstance().getFileAdapter().deleteCommonFile(outputFileName);
        } else {
            out.log(Level.INFO, "Unable to download chart");
            // The error text comes from the request's bundle and is written as plain text instead
            // of an image.
            response.getWriter().println(rb.getString("ads.layout.chart_export.download_error.text"));
        }
    }
    
    private static String exportSVGAsImage(String svg) {
        OutputStream output = null;
        StringReader svgStringReader = null;
        String fileName;
        try {
            Transcoder transcoder = new JPEGTranscoder();
            // Before transcoding, some character sequences are rewritten or removed, two
            // translucent fill colors are set to none, and clip-path attributes in either quote
            // style are renamed so the transcoder does not apply those clip paths.
            svgStringReader = new StringReader(svg.replace("\u00e2\u0080\u00a6", "...").replace("rgba(249, 249, 249, .85)", "none").replace("rgba(192,192,192,0.0001)", "none").replace("clip-path=\"url(", "clip-path-dummy=\"url(").replace("clip-path='url(", "clip-path-dummy='url(").replace("\u00e2\u0080", ""));
            TranscoderInput transcoderInput = new TranscoderInput(svgStringReader);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            // The output directory defaults to an empty prefix. The timestamp plus a random UUID
            // gives each export its own file name, so concurrent exports do not overwrite each
            // other.
            fileName = ObjectFactory.getServiceProperty("ads.dashboard_chart.output_dir", "") + "dashboard_" + dateFormat.format(System.currentTimeMillis()) + "_" + UUID.randomUUID() + ".jpg";
            output = ObjectFactory.getInstance().getFileAdapter().writeCommonFile(fileName);
            TranscoderOutput transcoderOutput = new TranscoderOutput(output);
            transcoder.transcode(transcoderInput, transcoderOutput);
        } catch (Exception e) {
            // Returning null here is how the caller learns the export failed.
            fileName = null;
            try {
                ObjectFactory.getInstance().getFileAdapter().deleteCommonFile(fileName);
            } catch (Exception e1) {
                out.log(Level.SEVERE, "Exception occured while deleting chart data :: ", e);
            }
            out.log(Level.SEVERE, "Exception occured while downloading chart :: ", e);
        } finally {
            // Closing the output in finally ends the JPEG write, including after a failed
            // transcode, before any caller reads the file.
            DBUtil.safeClose(svgStringReader);
            DBUtil.safeClose(output);
        }
        return fileName;
    }
    
    /**
     * Frames the image with a white border and a title band above it. For an 800x400 chart,
     * newWidth is 800+120=920 and newHeight is 400+120+90=610; the chart is drawn at (60,150) and
     * the title baseline sits at y=90.
     */
    private static void addTitleToImage(String outputFileName, String title) throws Exception {
        InputStream inputStream = ObjectFactory.getInstance().getFileAdapter().readCommonFile(outputFileName);
        BufferedImage image = ImageIO.read(inputStream);
        DBUtil.safeClose(inputStream);
        int padding = 60;
        int titleHeight = 90;
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        int sizeDiff = padding * 2;
        int newWidth = srcWidth + sizeDiff;
        int newHeight = srcHeight + sizeDiff + titleHeight;
        BufferedImage result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        Graphics g = result.getGraphics();
        g.setColor(Color.WHITE);
        // Half the title height gives a 45-point font.
        g.setFont(g.getFont().deriveFont(titleHeight / 2f));
        // These four fills paint the top band, left, bottom and right borders white.
        g.fillRect(0, 0, newWidth, padding + titleHeight);
        g.fillRect(0, padding + titleHeight, padding, newHeight);
        g.fillRect(padding, newHeight - padding, newWidth, newHeight);
        g.fillRect(newWidth - padding, padding, newWidth, newHeight - padding);
        g.drawImage(image, padding, padding + titleHeight, null);
        // Title text is drawn in dark gray.
        g.setColor(new Color(0x53, 0x53, 0x53));
        FontMetrics metrics = g.getFontMetrics(g.getFont());
        // Centres the title, for example a 300-pixel-wide title on a 920-pixel image starts at
        // x=310.
        int x = (newWidth - metrics.stringWidth(title)) / 2;
        if (x < 0) { // set smaller font in case title is wider than image
            // Halving to 22.5 points gives long titles a second chance to fit; a title still wider
            // than the image keeps a negative x and is clipped at both sides.
            g.setFont(g.getFont().deriveFont(titleHeight / 4f));
            metrics = g.getFontMetrics(g.getFont());
            x = (newWidth - metrics.stringWidth(title)) / 2;
        }
        g.drawString(title, x, titleHeight);
        g.dispose();
        // Overwrites the same stored file, so the caller reads back the titled version.
        OutputStream out = ObjectFactory.getInstance().getFileAdapter().writeCommonFile(outputFileName);
        ImageIO.write(result, "jpg", out);
        DBUtil.safeClose(out);
    }
    
    /**
     * Copies the whole input stream to the response body. Try-with-resources closes both streams,
     * which also closes the passed input stream and the response output.
     */
    private static void fillResponse(HttpServletResponse response, InputStream inputStream) throws IOException {
        try (BufferedInputStream bin = new BufferedInputStream(inputStream);
                        BufferedOutputStream bout = new BufferedOutputStream(response.getOutputStream())) {
            byte[] buff = new byte[32 * 1024]; // 32K buffer
            int len;
            // read returns -1 at end of stream, which ends the loop; closing bout flushes the last
            // partly filled buffer.
            while ((len = bin.read(buff)) > 0) {
                bout.write(buff, 0, len);
            }
        }
    }
}
