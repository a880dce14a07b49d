/*
 * Struts DispatchAction that routes each translation request to the method of the same name on the
 * TranslationAPI singleton and returns actionmapping.findForward of its result. Every API method
 * shown writes its reply directly, or writes none, and returns null, so the forward name passed on
 * is null. The action adds no form handling, validation or error handling, so exceptions from the
 * API reach Struts unchanged.
 */
package com.calvodex.ads.fw.i18n.translation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Receives the Request and calls the API to process the request.
 */
public class TranslationAction extends DispatchAction {
    /**
     * Search request: the API replies with the paginated JSON array and may start the cache timer.
     */
    public ActionForward getResources(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        TranslationAPI servletAPI = TranslationAPI.getInstance();
        return actionmapping.findForward(servletAPI.getResources(request, response));
    }

    /**
     * Single property edit; the reply carries sSTATUS or eSTATUS.
     */
    public ActionForward modify(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        TranslationAPI servletAPI = TranslationAPI.getInstance();
        return actionmapping.findForward(servletAPI.modify(request, response));
    }

    /**
     * Bulk edit from an uploaded CSV; the API hands the raw request to TranslationHandler.
     */
    public ActionForward bulkModify(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        TranslationAPI servletAPI = TranslationAPI.getInstance();
        return actionmapping.findForward(servletAPI.bulkModify(request, response));
    }

    /**
     * Removes one customised key, identified by KEY, PATH and LOCALE_ID.
     */
    public ActionForward reset(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        TranslationAPI servletAPI = TranslationAPI.getInstance();
        return actionmapping.findForward(servletAPI.reset(request, response));
    }

    /**
     * Resets the customised entries of the given locale.
     */
    public ActionForward resetAll(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        TranslationAPI servletAPI = TranslationAPI.getInstance();
        return actionmapping.findForward(servletAPI.resetAll(request, response));
    }

    /**
     * Replies with resultCount, modifiedCount and the i18nCache flag.
     */
    public ActionForward getInitValues(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        TranslationAPI servletAPI = TranslationAPI.getInstance();
        return actionmapping.findForward(servletAPI.getInitValues(request, response));
    }

    /**
     * Replies with the customised entries of the locale as a JSON array.
     */
    public ActionForward getModifiedText(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        TranslationAPI servletAPI = TranslationAPI.getInstance();
        return actionmapping.findForward(servletAPI.getModifiedText(request, response));
    }

    /**
     * Replies with the parent value of a key under to_be_replaced, when one exists.
     */
    public ActionForward getParentText(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        TranslationAPI servletAPI = TranslationAPI.getInstance();
        return actionmapping.findForward(servletAPI.getParentText(request, response));
    }

    /**
     * Replies with the right-to-left languages, the selected language and the note flag.
     */
    public ActionForward getParams(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        TranslationAPI servletAPI = TranslationAPI.getInstance();
        return actionmapping.findForward(servletAPI.getParams(request, response));
    }

    /**
     * Only changes session state; the API writes nothing to the response.
     */
    public ActionForward disableNote(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        TranslationAPI servletAPI = TranslationAPI.getInstance();
        return actionmapping.findForward(servletAPI.disableNote(request, response));
    }
}
