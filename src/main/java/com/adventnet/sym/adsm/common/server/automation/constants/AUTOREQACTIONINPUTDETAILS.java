package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Input variables for auto-raised request actions, with the same column layout and indexes as
 * ADSMTaskInputDetails. AutoReqActionMultiInputDetails rows point back here through
 * ACTION_SINGLE_INPUT_ID.
 */
public final class AUTOREQACTIONINPUTDETAILS {
    private AUTOREQACTIONINPUTDETAILS(){
        super();
    }

    public static final String TABLE ="AutoReqActionInputDetails";
    
    /** Integer - Primary Key */
    public static final String ACTION_SINGLE_INPUT_ID ="ACTION_SINGLE_INPUT_ID";

    /** column index */
    public static final int ACTION_SINGLE_INPUT_ID_IDX =1;

  
    /** Foreign Key from AutoRaisedToReqActionDetails Table */
    public static final String AUTO_REQACTION_DETAILS_ID = "AUTO_REQACTION_DETAILS_ID";
    
    /** column index */
    public static final int AUTO_REQACTION_DETAILS_ID_IDX =2;
    
    /** This is parameter Name  */
    public static final String VARIABLE_NAME = "VARIABLE_NAME";

    /** column index */
    public static final int VARIABLE_NAME_IDX =3;
    
    /** This is parameter Value  */
    public static final String VALUE = "VALUE";
    
    /** column index */
    public static final int VALUE_IDX =4;
    /** QuestionType for Multiple Parameter is Multiple */
    public static final String IS_MULTIPLE_VALUE = "IS_MULTIPLE_VALUE";

    /** column index */
    public static final int IS_MULTIPLE_VALUE_IDX =5;

}
