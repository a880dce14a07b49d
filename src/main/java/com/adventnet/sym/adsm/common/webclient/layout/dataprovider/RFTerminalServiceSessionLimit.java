/*
 * Fills a drop-down with the fixed, ordered list of terminal-service session-limit choices, from
 * never through one minute up to two days, with every text taken from the resource bundle. The
 * layout framework calls setDefaultValue through IDataProvider. Only a call for component 3
 * changes anything, and then the drop-down's whole option list is assigned in one step.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcDropDown;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Has no fields, so each call starts from nothing and builds its own list.
 */
public class RFTerminalServiceSessionLimit implements IDataProvider,
    FcLayoutRhsConstants {

    /**
     * Any componentId other than 3 returns without touching iComponent. For 3 the component must
     * be an FcDropDown, or the cast throws ClassCastException.
     */
    public void setDefaultValue(
        Hashtable dpValues, IComponent iComponent, int componentId,
        String domainName, AdventNetResourceBundle rb, Long loginId) {
        // component 3: drop-down list
        if (componentId == 3) {
            FcDropDown fcDropDown = (FcDropDown) iComponent;

            // The order in which options are added here is the order the choices appear: never
            // first, then limits from shortest to longest.
            ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
            // Each option passes the same localized string as both of its first two arguments, so
            // the stored value is the display text and changes with the bundle's language. The
            // never choice is the only one built with true, which makes it the preselected
            // default; the other thirteen pass false.
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_never"), rb
                    .getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_never"), true));
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_one_min"), rb
                    .getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_one_min"), false));
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_five_mins"), rb
                    .getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_five_mins"), false));
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_ten_mins"), rb
                    .getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_ten_mins"), false));
            fcOptionList
                .add(new FcOption(
                    rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_fifteen_mins"), rb
                        .getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_fifteen_mins"),
                    false));
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_thirty_mins"), rb.getString(
                    "admp.reports.sched_reports.sch_create.filter_ts_session_limit_thirty_mins"),
                false));
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_one_hour"), rb
                    .getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_one_hour"), false));
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_two_hours"), rb
                    .getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_two_hours"), false));
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_three_hours"), rb.getString(
                    "admp.reports.sched_reports.sch_create.filter_ts_session_limit_three_hours"), false));
            fcOptionList
                .add(new FcOption(
                    rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_four_hours"), rb
                        .getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_four_hours"), false));
            fcOptionList
                .add(new FcOption(
                    rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_five_hours"), rb
                        .getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_five_hours"), false));
            // The steps jump from five hours to ten hours and then to whole days; the list keeps
            // ascending order throughout.
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_ten_hours"), rb
                    .getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_ten_hours"), false));
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_one_day"), rb
                    .getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_one_day"), false));
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_two_days"), rb
                    .getString("admp.reports.sched_reports.sch_create.filter_ts_session_limit_two_days"), false));

            // The list is assigned only after all fourteen options are added, so if a bundle
            // lookup throws partway, this method leaves the drop-down as it was.
            fcDropDown.setFcOptionList(fcOptionList);
        }
    }
}
