package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RFPrimayGroup extends Component {
    private AdmpInput admpInput = new AdmpInput();

    public void init(JSONObject fcComponentJsonObject){
        try {
            this.admpInput =  new AdmpInput(fcComponentJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject serializeToJSONObject(){
        JSONObject rfDuplicateAttribSelJsonObject = new JSONObject();
        try {
            return this.admpInput.serializeToJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rfDuplicateAttribSelJsonObject;
    }

    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            if(valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                this.admpInput =  new AdmpInput(admpInputJsonObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb) {
        Criteria criteria = null;
        if(this.admpInput.getIsMultiple()){
            ArrayList<FcOption> fcOptionList = this.admpInput.getMultipleInput();
            for(FcOption fcOption : fcOptionList) {
                if(fcOption.getLabel().equalsIgnoreCase("NAME")){
                    criteria = new Criteria(column, fcOption.getValue(), ColumnFilterHandler.getComparator(matchCriteriaId));
                }
            }
        }
        return criteria;
    }

    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList = new ArrayList();
        admpInputList.add(this.admpInput);
        return admpInputList;
    }

    public AdmpInput getAdmpInput() {
        return admpInput;
    }

    public void setAdmpInput(AdmpInput admpInput) {
        this.admpInput = admpInput;
    }

    public String getLdapQuery(Row attribRow, int matchCriteriaId, ArrayList domainList , AdventNetResourceBundle rb) {
        String columnName = (String) attribRow.get("ATTRIB_COLUMN_NAME");
        String ldapName = (String) attribRow.get("ATTRIB_LDAP_NAME");
        String ldapQuery = "";
        String sid = "";
        String ridString = "";
        if(this.admpInput.getIsMultiple()){
            ArrayList<FcOption> fcOptionList = this.admpInput.getMultipleInput();
            for(FcOption fcOption : fcOptionList) {
                if(fcOption.getLabel().equalsIgnoreCase("SID_STRING")){
                    // the RID is the last dash-separated part of the SID
                    sid = fcOption.getValue();
                    int index = sid.lastIndexOf("-");
                    ridString =  escapeLdapFilterValue(sid.substring(index + 1));
                }
            }
        }
        switch (matchCriteriaId) {
            case 1:
                ldapQuery = "(" + ldapName + "=" + ridString + ")";
                break;
            case 3:
                ldapQuery = "(!(" + ldapName + "=" + ridString + "))";
                break;
        }
        return ldapQuery;
    }

    private static String escapeLdapFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
